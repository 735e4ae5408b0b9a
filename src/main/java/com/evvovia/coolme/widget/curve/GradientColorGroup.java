/*
 * Holds the bottom and top colors of one gradient segment in the chart's vertical bar.
 */
package com.evvovia.coolme.widget.curve;

public class GradientColorGroup {
	int downColor;
	int upColor;

	public GradientColorGroup(int downColor, int upColor) {
		this.downColor = downColor;
		this.upColor = upColor;
	}
}
