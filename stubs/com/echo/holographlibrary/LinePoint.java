// Stand-in for the HoloGraphLibrary line point (com.echo.holographlibrary), which no registry serves.
package com.echo.holographlibrary;

public class LinePoint {

	private float mX;
	private float mY;
	private String mLabel;

	public void setX(float x) {
		mX = x;
	}

	public void setY(float y) {
		mY = y;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	float getX() {
		return mX;
	}

	float getY() {
		return mY;
	}
}
