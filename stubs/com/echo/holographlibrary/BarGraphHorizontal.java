// Stand-in for the HoloGraphLibrary horizontal bar graph view (com.echo.holographlibrary), which no
// registry serves. It draws one row per bar, each a solid rectangle in its colour whose length is
// scaled to the largest value, and a tap on a row calls the listener with the bar's index. No
// labels.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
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
	private Paint mPaint = new Paint();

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
		invalidate();
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		mListener = listener;
	}

	private float rowHeight() {
		return getHeight() / (float) mBars.size();
	}

	/**
	 * Each row holds its bar below the vertical padding, between the horizontal paddings.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float max = 0;
		for (Bar bar : mBars) {
			max = Math.max(max, bar.getValue());
		}
		if (max <= 0) {
			return;
		}
		float row = rowHeight();
		float width = getWidth() - 2 * mHorizontalPadding;
		for (int i = 0; i < mBars.size(); i++) {
			Bar bar = mBars.get(i);
			mPaint.setColor(bar.getColor());
			canvas.drawRect(mHorizontalPadding, i * row + mVerticalPadding,
					mHorizontalPadding + width * bar.getValue() / max, (i + 1) * row, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null && !mBars.isEmpty()) {
			int index = (int) (event.getY() / rowHeight());
			if (index >= 0 && index < mBars.size()) {
				mListener.onClick(index);
			}
		}
		return true;
	}
}
