package com.evvovia.coolme.widget.curve;

/**
 * Returns the count of equal segments for an axis. It must be positive because it is used as an
 * integer divisor.
 */
public interface DividePolicy{
	/**
	 * 等分的数量
	 * @param axisX
	 * 	true表示X轴，否则是Y轴
	 * @param graphAxisWith 
	 * 	图形X轴或者Y轴的物理长度
	 * @param realAxisWith 
	 * 	X轴或者Y轴的实际长度
	 */
	public int divideInto(boolean axisX, int graphAxisWith, double realAxisWith);
}
