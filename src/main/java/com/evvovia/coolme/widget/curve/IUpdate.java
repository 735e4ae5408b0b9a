package com.evvovia.coolme.widget.curve;

import java.util.List;

/**
 * Setters return this for chaining. Nothing is redrawn until updateView, which also recomputes the
 * layout-dependent sizes.
 */
public interface IUpdate {
	/**
	 * 设置垂直(y轴)方向的标签单位
	 * @param unitText
	 */
	public IUpdate setUnitText(String unitText);
	/**
	 * 填入由参数列表给出CurveData的数据
	 * @param datas
	 */
	public IUpdate appendCurveDatas(CurveData... datas);
	/**
	 * 填入由参数列表给出CurveData的数据
	 * @param datas CurveData的列表
	 */
	public IUpdate appendCurveDatas(List<CurveData> datas);
	/**
	 * 重置图形数据
	 * @param datas 重置用数据
	 */
	public IUpdate resetCurveDatas(List<CurveData> datas);
	/**
	 * 梯度显示范围
	 * @param min 梯度显示最小值
	 * @param max 梯度显示最大值
	 */
	public IUpdate resetVerticalLabelBounds(double min, double max);
	/** 
	 * 清除所有加粗点的数据信息
	 */
	public IUpdate clearAllBoldInfos();
	/** 
	 * 清除所有标记信息
	 */
	public IUpdate clearAllMarkInfos();
	/** 
	 * 清除所有加粗点和标记信息
	 */
	public IUpdate clearAllBoldAndMarkInfos();
	/**
	 * 最终——更新和绘图
	 */
	public void updateView();
	
}
