/*
 * Stores one vertical axis label's value and its two colors. The copy constructor duplicates all
 * three fields.
 */
package com.evvovia.coolme.widget.curve;

/**
 * color is the label text color; indicateColor is the gradient color at the label's height.
 */
public class VerticalLabel {
	public int color;
	public double yValue;
	public int indicateColor;

	public VerticalLabel(int color, double yValue, int indicateColor) {
		this.color = color;
		this.yValue = yValue;
		this.indicateColor = indicateColor;
	}

	public VerticalLabel(VerticalLabel other) {
		this(other.color, other.yValue, other.indicateColor);
	}
}
