// Stand-in for the HoloGraphLibrary line graph view (com.echo.holographlibrary), which no registry
// serves. It draws each line as a polyline through its points in the line's colour with a dot per
// point, y scaled to the range set and x spread over the width, and a tap near a point calls the
// listener with the line's and the point's index. No labels.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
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
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
		invalidate();
	}

	public void setRangeY(float min, float max) {
		mMinY = min;
		mMaxY = max;
		invalidate();
	}

	public void addLine(Line line) {
		mLines.add(line);
		invalidate();
	}

	public void setLineToFill(int index) {
		mLineToFill = index;
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		mListener = listener;
	}

	/**
	 * The smallest and the largest x of all points.
	 */
	private float[] rangeX() {
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		for (Line line : mLines) {
			for (LinePoint p : line.getPoints()) {
				minX = Math.min(minX, p.getX());
				maxX = Math.max(maxX, p.getX());
			}
		}
		return new float[] { minX, maxX };
	}

	/**
	 * Where a point is drawn: x from the smallest to the largest x of all points (rangeX()) over
	 * the width between the horizontal paddings, y from the range's top to its bottom between the
	 * vertical paddings.
	 */
	private float[] position(LinePoint point, float[] rangeX) {
		float minX = rangeX[0];
		float maxX = rangeX[1];
		float width = getWidth() - 2 * mHorizontalPadding;
		float height = getHeight() - 2 * mVerticalPadding;
		float x = maxX > minX ? (point.getX() - minX) / (maxX - minX) : 0.5f;
		float y = mMaxY > mMinY ? (mMaxY - point.getY()) / (mMaxY - mMinY) : 0.5f;
		return new float[] { mHorizontalPadding + x * width, mVerticalPadding + y * height };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float[] rangeX = rangeX();
		mPaint.setStrokeWidth(3);
		for (Line line : mLines) {
			mPaint.setColor(line.getColor());
			float[] last = null;
			for (LinePoint point : line.getPoints()) {
				float[] xy = position(point, rangeX);
				if (last != null) {
					canvas.drawLine(last[0], last[1], xy[0], xy[1], mPaint);
				}
				last = xy;
			}
		}
		mPaint.setColor(mDotColor);
		for (Line line : mLines) {
			for (LinePoint point : line.getPoints()) {
				float[] xy = position(point, rangeX);
				canvas.drawCircle(xy[0], xy[1], 5, mPaint);
			}
		}
	}

	/**
	 * A tap within the click radius of points calls the listener with the nearest.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			int lineIndex = -1;
			int pointIndex = -1;
			double nearest = mPointClickRadius;
			float[] rangeX = rangeX();
			for (int i = 0; i < mLines.size(); i++) {
				ArrayList<LinePoint> points = mLines.get(i).getPoints();
				for (int j = 0; j < points.size(); j++) {
					float[] xy = position(points.get(j), rangeX);
					double distance = Math.hypot(event.getX() - xy[0], event.getY() - xy[1]);
					if (distance <= nearest) {
						nearest = distance;
						lineIndex = i;
						pointIndex = j;
					}
				}
			}
			if (pointIndex >= 0) {
				mListener.onClick(lineIndex, pointIndex);
			}
		}
		return true;
	}
}
