// Stand-in for the HoloGraphLibrary pie graph view (com.echo.holographlibrary), which no registry
// serves. It draws each slice as a solid wedge in its colour, sized by its value against the sum,
// and a tap on a wedge calls the listener with the slice's index. No labels.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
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
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
		invalidate();
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		mListener = listener;
	}

	private float sum() {
		float sum = 0;
		for (PieSlice slice : mSlices) {
			sum += slice.getValue();
		}
		return sum;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	/**
	 * The wedges start at the top and go clockwise.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float sum = sum();
		if (sum <= 0) {
			return;
		}
		float r = radius();
		RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r,
				getHeight() / 2f + r);
		float start = -90;
		for (PieSlice slice : mSlices) {
			float sweep = 360 * slice.getValue() / sum;
			mPaint.setColor(slice.getColor());
			canvas.drawArc(oval, start, sweep, true, mPaint);
			start += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float sum = sum();
			if (sum > 0 && Math.hypot(dx, dy) <= radius()) {
				// degrees clockwise from the top, as the wedges are drawn
				double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 450) % 360;
				float end = 0;
				for (int i = 0; i < mSlices.size(); i++) {
					end += 360 * mSlices.get(i).getValue() / sum;
					if (angle < end) {
						mListener.onClick(i);
						break;
					}
				}
			}
		}
		return true;
	}
}
