/*
 * Plain holder of a curve chart's settings, with no logic. It carries the data and label lists, an
 * optional formatter and divide policy, and the colors, text sizes and spacings of each part of
 * the chart. Only verUnit has a default; the numeric fields are 0 until they are set.
 */
package com.evvovia.coolme.widget.curve;

import java.util.List;

/**
 * Everything a CurveView is built from. CurveView adopts datas and verLabels and then sets them
 * to null here; the other fields are read on every draw. Colors are ARGB values, sizes are pixels.
 */
public class CurveConfig {
	/** 曲线数据,x升序 */
	public List<CurveData> datas;
	/** 垂直标签,按yValue升序 */
	public List<VerticalLabel> verLabels;
	/** 水平、垂直和标记标签的格式器,为null时按"%.1f"显示 */
	public LabelFormatter formatter;
	/** X轴标签等分策略,为null时使用DividePolicyImpl */
	public DividePolicy dividePolicy;

	/**
	 * Text color and size of the horizontal labels along the bottom.
	 */
	public int horLabelColor;
	public float horLabelTextSize;
	/** 底部水平标签区域的高度 */
	public int horLabelViewHeight;
	public int horLineColor;
	public float horLineStrokeWidth;

	public float verLabelTextSize;
	/** 左侧垂直标签区域的宽度 */
	public int verLabelViewWidth;
	/** 垂直标签前小线段的长度 */
	public int verSmallLineWidth;
	public float verSmallLineStrokeWidth;
	public float verGradientStrokeWidth;
	/** 最高标签以上那一段渐变的顶部颜色 */
	public int verGradientTopColor;
	/** 垂直标签的单位 */
	public String verUnit = "";
	public int verUnitColor;
	public float verUnitTextSize;

	public int curveColor;
	public float curveStrokeWidth;
	/** 曲线右侧留白 */
	public int curvePaddingRight;
	/** 四周留白 */
	public int wholePadding;

	/** 标记框与其数据点的水平距离 */
	public int markDistance;
	/** 预先缓存的标记点数量 */
	public int markPointCount;
	/** 预先缓存的加粗点数量 */
	public int boldPointCount;
}
