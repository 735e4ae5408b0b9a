package com.evvovia.coolme.widget.curve;

/**
 * Turns axis and mark values into label text.
 */
public interface LabelFormatter {
	/**
	 * 格式化标签
	 * @param value
	 * 	X轴或者Y轴上的实际值
	 * @param forX
	 * 	true表示X轴，否则是Y轴
	 */
	public String formate(double value, boolean forX);

	/**
	 * 格式化标记中的文字
	 * @param realY
	 * 	标记点的实际y值
	 * @param unit
	 * 	垂直标签的单位
	 */
	public String formateMarkInfo(double realY, String unit);
}
