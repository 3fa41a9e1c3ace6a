// Stand-in for the HoloGraphLibrary pie graph view (com.echo.holographlibrary), which no registry
// serves. It keeps what it is given and draws nothing.
package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PieGraph extends View {

	public interface OnSliceClickedListener {
		void onClick(int index);
	}

	private ArrayList<PieSlice> mSlices = new ArrayList<PieSlice>();
	private OnSliceClickedListener mListener;
	private int mTextColor;
	private int mThickness;
	private int mBarThickness;
	private int mTextFontSize;
	private int mMaxNumOfTextLines;

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setThickness(int thickness) {
		mThickness = thickness;
	}

	public void setBarThickness(int thickness) {
		mBarThickness = thickness;
	}

	public void setTextFontSize(int size) {
		mTextFontSize = size;
	}

	public void setMaxNumOfTextLines(int lines) {
		mMaxNumOfTextLines = lines;
	}

	public void setSlices(ArrayList<PieSlice> slices) {
		mSlices = slices;
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		mListener = listener;
	}
}
