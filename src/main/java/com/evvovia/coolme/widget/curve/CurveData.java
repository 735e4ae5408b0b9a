/*
 * Describes one point on the curve plus two optional styles that are read when the point is drawn.
 * A style left null means that decoration is not drawn.
 */
package com.evvovia.coolme.widget.curve;

import android.graphics.drawable.Drawable;

/**
 * One point of the curve. A point with boldInfo is drawn as a filled circle, a point with markInfo
 * gets a box showing its y value beside it.
 */
public class CurveData {
	public double x;
	public double y;
	public BoldStyleInfo boldInfo;
	public MarkInfo markInfo;

	public CurveData() {
	}

	/**
	 * Both styles stay null, so the point is an ordinary curve vertex.
	 */
	public CurveData(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * 加粗点的样式
	 */
	public static class BoldStyleInfo {
		public int color;
		public float radius;

		public BoldStyleInfo(int color, float radius) {
			this.color = color;
			this.radius = radius;
		}
	}

	/**
	 * 标记的样式. rightBackground is used when the box sits right of the point, leftBackground
	 * when it has to sit left of it. width and height are the box size in pixels.
	 */
	public static class MarkInfo {
		public Drawable leftBackground;
		public Drawable rightBackground;
		/**
		 * Size and color of the y value text written inside the box.
		 */
		public float textSize;
		public int textColor;
		public int width;
		public int height;

		public MarkInfo(Drawable leftBackground, Drawable rightBackground, float textSize, int textColor,
				int width, int height) {
			this.leftBackground = leftBackground;
			this.rightBackground = rightBackground;
			this.textSize = textSize;
			this.textColor = textColor;
			this.width = width;
			this.height = height;
		}
	}
}
