// Stand-in for the HoloGraphLibrary bar (com.echo.holographlibrary), which no registry serves.
package com.echo.holographlibrary;

public class Bar {

	private int mColor;
	private float mValue;
	private String mValueString;

	public void setColor(int color) {
		mColor = color;
	}

	public void setValue(float value) {
		mValue = value;
	}

	public void setValueString(String valueString) {
		mValueString = valueString;
	}

	int getColor() {
		return mColor;
	}

	float getValue() {
		return mValue;
	}
}
