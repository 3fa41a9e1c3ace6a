// Stand-in for the HoloGraphLibrary line (com.echo.holographlibrary), which no registry serves.
package com.echo.holographlibrary;

import java.util.ArrayList;

public class Line {

	private ArrayList<LinePoint> mPoints = new ArrayList<LinePoint>();
	private int mColor;

	public void setColor(int color) {
		mColor = color;
	}

	public void addPoint(LinePoint point) {
		mPoints.add(point);
	}

	int getColor() {
		return mColor;
	}

	ArrayList<LinePoint> getPoints() {
		return mPoints;
	}
}
