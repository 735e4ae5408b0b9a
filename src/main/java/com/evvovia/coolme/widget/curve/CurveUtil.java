/*
 * Geometry helpers for the curve. One gives a baseline that centres text in a band; the other
 * gives the value ranges and pixel scales that map data onto the graph area.
 */
package com.evvovia.coolme.widget.curve;

import android.graphics.Paint;

import java.util.List;

public class CurveUtil {

	private CurveUtil() {
	}

	/**
	 * 在top和bottom之间垂直居中绘制文字时的基线
	 */
	public static int getBaseline(Paint paint, int top, int bottom) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// fm.top is negative. Example: top 0, bottom 40, fm.top -30 and fm.bottom 8 give (40 + 30
		// - 8) / 2 = 31, so the glyph box runs from 1 to 39, centred at 20.
		return (top + bottom - fm.top - fm.bottom) / 2;
	}

	/**
	 * X spans the data, y spans the lowest to the highest vertical label. rateX and rateY are
	 * pixels per unit over graphWidth and graphHeight; an empty span counts as one unit.
	 */
	public static CurveInfo getCurveInfo(List<CurveData> datas, List<VerticalLabel> verLabels, int graphWidth,
			int graphHeight) {
		CurveInfo info = new CurveInfo();
		for (int i = 0, size = datas.size(); i < size; i++) {
			double x = datas.get(i).x;
			// i == 0 seeds the range from the first element. An empty list leaves both bounds at
			// 0.
			if (i == 0 || x < info.minX) {
				info.minX = x;
			}
			if (i == 0 || x > info.maxX) {
				info.maxX = x;
			}
		}
		for (int i = 0, size = verLabels.size(); i < size; i++) {
			double y = verLabels.get(i).yValue;
			if (i == 0 || y < info.minY) {
				info.minY = y;
			}
			if (i == 0 || y > info.maxY) {
				info.maxY = y;
			}
		}
		double spanX = info.maxX - info.minX;
		double spanY = info.maxY - info.minY;
		// Example: x from 0 to 60 over a 300 px width gives 5 px per unit. A single x value gives
		// a span of 0 and a rate of 300.
		info.rateX = graphWidth / (spanX > 0 ? spanX : 1);
		info.rateY = graphHeight / (spanY > 0 ? spanY : 1);
		return info;
	}

	public static class CurveInfo {
		public double minX;
		public double maxX;
		public double minY;
		public double maxY;
		/** X轴每单位的像素数 */
		public double rateX;
		/** Y轴每单位的像素数 */
		public double rateY;
	}
}
