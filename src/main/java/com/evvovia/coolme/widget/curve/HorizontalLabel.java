/*
 * Plain public holder pairing a label string and its color with an x value, with a toString that
 * lists all three fields.
 */
package com.evvovia.coolme.widget.curve;

public class HorizontalLabel {
	public int color;
	public float xValue;
	public String label;

	public HorizontalLabel(int color, float xValue, String label) {
		this.color = color;
		this.xValue = xValue;
		this.label = label;
	}

	@Override
	public String toString() {
		return "HorizontalLabel [color=" + color + ", xValue="
				+ xValue + ", label=" + label + "]";
	}
}
