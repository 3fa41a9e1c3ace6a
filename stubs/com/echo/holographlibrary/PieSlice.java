// Stand-in for the HoloGraphLibrary pie slice (com.echo.holographlibrary), which no registry serves.
package com.echo.holographlibrary;

public class PieSlice {

	private int mColor;
	private String mTitle;
	private float mValue;

	public void setColor(int color) {
		mColor = color;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setValue(float value) {
		mValue = value;
	}

	int getColor() {
		return mColor;
	}

	float getValue() {
		return mValue;
	}
}
