/*
 * Looks up the theme's expense or income colour attribute and returns it as a packed ARGB int.
 * Each getter reads one attribute into a styled-attribute array, copies the value out, then
 * recycles the array.
 */
package com.zentedex.budgettracker.fragments.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.zentedex.budgettracker.R;

public class ColorProvider {
    private static final String TAG = ColorProvider.class.getSimpleName();

    /**
     * Return color for expense based on current theme
     */
    public static int getExpenseColor(Context context) {
        final TypedValue typedValue = new TypedValue();
        final int[] drawnableAttr = new int[]{R.attr.expenseColor};
        final TypedArray arr = context
                .obtainStyledAttributes(typedValue.data, drawnableAttr);

        // Index 0 is the only requested attribute. If the theme leaves it unset, the default -1
        // comes back, which as ARGB is opaque white.
        final int ret = arr.getColor(0, -1);
        // The colour has to be read before this call, because a recycled TypedArray must not be
        // touched again.
        arr.recycle();

        return ret;
    }

    /**
     * Return color for income based on current theme
     */
    public static int getIncomeColor(Context context) {
        final TypedValue typedValue = new TypedValue();
        final int[] drawnableAttr = new int[]{R.attr.incomeColor};
        final TypedArray arr = context
                .obtainStyledAttributes(typedValue.data, drawnableAttr);

        // Same lookup as the expense colour, falling back to opaque white (-1) when the attribute
        // is missing.
        final int ret = arr.getColor(0, -1);
        arr.recycle();

        return ret;
    }

}
