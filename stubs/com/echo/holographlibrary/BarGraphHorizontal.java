// Stand-in for the HoloGraphLibrary horizontal bar graph view (com.echo.holographlibrary), which no
// registry serves. It keeps what it is given and draws nothing.
package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarGraphHorizontal extends View {

	public interface OnBarClickedListener {
		void onClick(int index);
	}

	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private OnBarClickedListener mListener;
	private boolean mShouldUpdate;
	private int mTextColor;
	private int mHorizontalPadding;
	private int mVerticalPadding;

	public BarGraphHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShouldUpdate(boolean shouldUpdate) {
		mShouldUpdate = shouldUpdate;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setHorizontalPadding(int padding) {
		mHorizontalPadding = padding;
	}

	public void setVerticalPadding(int padding) {
		mVerticalPadding = padding;
	}

	public void setBars(ArrayList<Bar> bars) {
		mBars = bars;
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		mListener = listener;
	}
}
