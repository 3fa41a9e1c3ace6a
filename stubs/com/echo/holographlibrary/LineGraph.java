// Stand-in for the HoloGraphLibrary line graph view (com.echo.holographlibrary), which no registry
// serves. It keeps what it is given and draws nothing.
package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineGraph extends View {

	public interface OnPointClickedListener {
		void onClick(int lineIndex, int pointIndex);
	}

	private ArrayList<Line> mLines = new ArrayList<Line>();
	private OnPointClickedListener mListener;
	private boolean mShouldUpdate;
	private int mTextColor;
	private int mDotColor;
	private int mPointClickRadius;
	private int mValueFontSize;
	private int mHorizontalPadding;
	private int mVerticalPadding;
	private float mMinY;
	private float mMaxY;
	private int mLineToFill;

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShouldUpdate(boolean shouldUpdate) {
		mShouldUpdate = shouldUpdate;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setDotColor(int color) {
		mDotColor = color;
	}

	public void setPointClickRadius(int radius) {
		mPointClickRadius = radius;
	}

	public void setValueFontSize(int size) {
		mValueFontSize = size;
	}

	public void setHorizontalPadding(int padding) {
		mHorizontalPadding = padding;
	}

	public void setVerticalPadding(int padding) {
		mVerticalPadding = padding;
	}

	public void removeAllLines() {
		mLines.clear();
	}

	public void setRangeY(float min, float max) {
		mMinY = min;
		mMaxY = max;
	}

	public void addLine(Line line) {
		mLines.add(line);
	}

	public void setLineToFill(int index) {
		mLineToFill = index;
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		mListener = listener;
	}
}
