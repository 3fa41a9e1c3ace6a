/*
 * Defines the filter choices for transaction lists: transaction type and date range, plus the -1
 * sentinels meaning no restriction.
 */
package com.zentedex.budgettracker.fragments.util;

import com.zentedex.budgettracker.R;

public class TransactionFilter {
    private static final String TAG = TransactionFilter.class.getSimpleName();

    /**
     * Each type pairs a stable numeric id with a string resource for its label.
     */
    public enum EType {
        ALL(0, R.string.all_types),
        EXPENSE(1, R.string.expense_transactions),
        INCOME(2, R.string.income_transactions),
        RECURRING(3, R.string.only_recurring_transactions);

        private int typeId;
        private int titleResId;

        private EType(int typeId, int titleResId) {
            this.typeId = typeId;
            this.titleResId = titleResId;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        /**
         * Overloads the generated name-based valueOf with a linear scan over the ids. For example,
         * 3 gives RECURRING and 7 gives null, so callers must handle null.
         */
        public static EType valueOf(int id) {
            for (EType type : values()) {
                if (id == type.getTypeId()) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * The numbering is 0 to 5 with CUSTOM last, and each entry carries a string resource for its
     * title.
     */
    public enum EDateFilter {
        ALL_TIME(0, R.string.all_time),
        TODAY(1, R.string.today),
        THIS_MONTH(2, R.string.this_month),
        LAST_MONTH(3, R.string.last_month),
        MONTH_BEFORE_LAST(4, R.string.month_before_last),
        CUSTOM(5, R.string.custom);

        private int typeId;
        private int titleResId;

        private EDateFilter(int typeId, int titleResId) {
            this.typeId = typeId;
            this.titleResId = titleResId;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        /**
         * Works like EType.valueOf(int): ids 0 to 5 map to their entries, and any other id,
         * including -1, gives null.
         */
        public static EDateFilter valueOf(int id) {
            for (EDateFilter type : values()) {
                if (id == type.getTypeId()) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * These -1 sentinels fall outside every enum id above. Note that the category and date-filter
     * sentinels are long while the type sentinel is int.
     */
    public static final long SELECTED_CATEGORY_ALL = -1;
    public static final int SELECTED_TRANSACTION_TYPES_ALL = -1;
    public static final long SELECTED_DATE_FILTER_ALL_TIME = -1;
}
