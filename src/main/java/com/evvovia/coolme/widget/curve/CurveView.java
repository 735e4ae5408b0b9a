/*
 * Draws a line chart with a vertical gradient bar split into one segment per vertical label, a
 * horizontal axis, x-axis labels, and a polyline through the data with optional filled circles and
 * boxed value marks. Labels and data come from a CurveConfig at construction and can be replaced
 * later through the setters and IUpdate methods, which sort their list and reset the shared path.
 * A pre-draw listener computes the segment height, gradient shaders and graph size that onDraw
 * reads. updateView re-arms that listener, so it must be called after changes for new geometry or
 * colors to show.
 */
package com.evvovia.coolme.widget.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evvovia.coolme.utils.Pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CurveView extends View implements IUpdate {

	private static final String TAG = "CurveView";

	// 函数调试
	private static boolean Debug = true;

	/**
	 * Kept for the view's lifetime and read on every draw for sizes, colors and unit; its datas
	 * and verLabels are nulled by setCurveConfig once this view has taken them over.
	 */
	private CurveConfig mConfig;

	public CurveView(Context context ,AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * A view from a layout starts from an empty config; its colors, labels and data are set later.
	 */
	public CurveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// These lists have no initializer, so they must exist before setCurveConfig, whose
		// setVerticalLabels call clears and fills mGradientColors.
		mGradientColors = new ArrayList<>();
		mGradientShaders = new ArrayList<>();
		// Assigned before setCurveConfig because setVerticalLabels reads
		// mConfig.verGradientTopColor for the top label.
		mConfig = new CurveConfig();
		setCurveConfig(mConfig);
		init(context, mConfig);
	}

	public CurveView(Context context, CurveConfig config) {
		super(context);

		mGradientColors = new ArrayList<>();
		mGradientShaders = new ArrayList<>();
		// Must be set first for the same reason: setVerticalLabels reads mConfig while applying
		// the config.
		mConfig = config;

		// 丢弃无用的数据
		setCurveConfig(config);

		init(context, config);

	}

	private final Paint mHorPaint = new Paint();
	private final Paint mVerPaint = new Paint();
	private final Paint mSmallLinePaint = new Paint();
	private final Paint mCurvePaint = new Paint();
	private final Paint mCirclePaint = new Paint();

	private final Path mPath = new Path();

	/**
	 * Colors and stroke widths are copied into the paints only here, so later edits to those
	 * config fields do not reach these paints.
	 */
	private void init(Context context, CurveConfig config) {
		mHorPaint.setAntiAlias(true);
		mHorPaint.setDither(true);
		mHorPaint.setColor(config.horLineColor);
		mHorPaint.setStyle(Paint.Style.STROKE);
		mHorPaint.setStrokeWidth(config.horLineStrokeWidth);

		mCurvePaint.setAntiAlias(true);
		mCurvePaint.setDither(true);
		mCurvePaint.setColor(config.curveColor);
		mCurvePaint.setStyle(Paint.Style.STROKE);
		mCurvePaint.setStrokeWidth(config.curveStrokeWidth);

		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setDither(true);
		// This paint also draws every text label, and center alignment makes the x passed to
		// drawText the label's center.
		mCirclePaint.setTextAlign(Paint.Align.CENTER);

		mSmallLinePaint.setAntiAlias(true);
		mSmallLinePaint.setDither(true);
		mSmallLinePaint.setStyle(Paint.Style.STROKE);
		mSmallLinePaint.setStrokeWidth(config.verSmallLineStrokeWidth);

		mVerPaint.setAntiAlias(true);
		mVerPaint.setDither(true);
		mVerPaint.setStyle(Paint.Style.STROKE);
		mVerPaint.setStrokeWidth(config.verGradientStrokeWidth);

		// The listener removes itself after one run, so the geometry is computed once per
		// registration.
		getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
	}

	/**
	 * Takes at least one color and builds one label fewer than there are colors. The first label
	 * gets minY, the last gets maxY, and each middle label gets minY + i*(maxY-minY)/(labelCount-1).
	 */
	public void setVerticalGradientColors(int[] gradientColors, int labelColor, float minY, float maxY) {
		// An empty color array throws NegativeArraySizeException here, so at least one color is
		// needed.
		int[] verLabelColors = new int[gradientColors.length - 1];
		int len = verLabelColors.length;
		mVerticalCount = len;
		
		for (int i = 0; i < len; i++) {
			verLabelColors[i] = labelColor;
		}

		// Example: 4 colors, minY 0, maxY 30 gives len 3, perSize 15 and values 0, 15, 30. With 2
		// colors len is 1 and perSize divides by zero, but only the i == 0 branch runs, so the
		// single value is minY.
		float perSize = (maxY - minY) / (len - 1);
		float[] initValues = new float[len];
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				initValues[i] = minY;
			} else if (i == len - 1) {
				initValues[i] = maxY;
			} else {
				initValues[i] = i * perSize + minY;
			}
		}
		setVerticalGradientColors(gradientColors, verLabelColors, initValues);
	}

	/**
	 * 设置竖线条其中渐变段的颜色,并按给定的颜色和初始值重建垂直标签
	 */
	public void setVerticalGradientColors(int[] gradientColors, int[] verLabelColors, float[] verLabelInitVals) {
		// There is one gradient color more than labels, because each segment needs both a bottom
		// and a top color.
		if (gradientColors.length != verLabelInitVals.length + 1 || verLabelInitVals.length != verLabelColors.length) {
			throw new IllegalArgumentException("wrong array count");
		}

		if (mVerLabels == null) {
			mVerLabels = new ArrayList<>();
		} else {
			mVerLabels.clear();
		}
		
		mVerticalCount = gradientColors.length - 1;

		mGradientColors.clear();
		// Clearing the path makes the next draw build the curve again instead of adding to the old
		// one.
		mPath.reset();

		int len = gradientColors.length - 1;

		for (int i = 0; i < len; i++) {
			// Segment i fades from color i at its bottom to color i+1 at its top, and label i
			// shows color i. Shaders are rebuilt only by the pre-draw listener, so updateView is
			// needed before new colors appear.
			GradientColorGroup group = new GradientColorGroup(gradientColors[i], gradientColors[i + 1]);
			mGradientColors.add(group);
			mVerLabels.add(new VerticalLabel(verLabelColors[i], verLabelInitVals[i], gradientColors[i]));
		}
	}

	/**
	 * 设置垂直标签的边界
	 * 
	 * @param min
	 *            垂直标签范围的最小值
	 * @param max
	 *            垂直标签范围的最大值
	 */
	public void setVerticalLabelBounds(double min, double max) {
		// Keeps the labels and their colors and only spreads new values evenly. Example: 3 labels
		// with min 10 and max 40 gives 10, 25, 40. mVerLabels must already be set.
		mPath.reset();
		List<VerticalLabel> verLabels = mVerLabels;
		int size = verLabels.size();
		double perSize = (max - min) / (size - 1);
		for (int i = 0; i < size; i++) {
			VerticalLabel verLabel = verLabels.get(i);
			if (i == 0) {
				verLabel.yValue = min;
			} else if (i == size - 1) {
				verLabel.yValue = max;
			} else {
				verLabel.yValue = i * perSize + min;
			}
		}
	}

	public void setVerticalLabels(List<VerticalLabel> labels) {
		if (labels == null) {
			Log.w(TAG, "called [ setVerticalLabels() ]: labels = " + labels);
		} else {
			// The caller's list is sorted in place by ascending yValue and kept by reference, so
			// later changes to it reach this view.
			Collections.sort(labels, sVerLabelComparator);
			mVerLabels = labels;
			// With labels colored A, B and C, the groups become A to B, B to C, and C to the
			// config's top color.
			mGradientColors.clear();
			final int len = labels.size();
			mVerticalCount = len;
			
			for (int i = 0; i < len; i++) {
				VerticalLabel labelDown = labels.get(i);
				VerticalLabel labelUp;
				if (i + 1 == len) {
					// A new object takes the top color, so labelDown keeps its own indicateColor.
					labelUp = new VerticalLabel(labelDown);
					labelUp.indicateColor = mConfig.verGradientTopColor;
				} else {
					labelUp = labels.get(i + 1);
				}
				mGradientColors.add(new GradientColorGroup(labelDown.indicateColor, labelUp.indicateColor));
			}
		}
	}

	public void setCurveDatas(List<CurveData> datas) {
		if (datas == null) {
			// An empty list lets the draw methods call size() without a null check.
			mDatas = new ArrayList<>();
			Log.w(TAG, "CurveDatas == null");
			mPath.reset();
			return;
		}
		
		// Sorted in place by ascending x, which the draw code needs: it takes minX from the first
		// point and the x span from the first and last points.
		Collections.sort(datas, sDefaultCompartor);
		mDatas = datas;
		mPath.reset();
	}

	/**
	 * 应用配置,并丢弃配置中已用过的数据
	 */
	private void setCurveConfig(CurveConfig cc) {
		if (cc.dividePolicy == null) {
			// Falls back to a policy that always splits the axis into five parts.
			cc.dividePolicy = new DividePolicyImpl(getContext());
		}
		setCurveDatas(cc.datas);
		setVerticalLabels(cc.verLabels);
		// Vertical labels read mConfig.formatter directly, while horizontal labels and marks use
		// this field, so setLabelFormatter affects only those two.
		setLabelFormatter(cc.formatter);
		cc.datas = null;
		cc.verLabels = null;
	}
	
	public void setLabelFormatter(LabelFormatter formatter){
		mLabelFormatter = formatter;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int left = 0;
		int right = getWidth();
		int bottom = getHeight();

		final int padding = mConfig.wholePadding;
		final int horLabelHeight = mConfig.horLabelViewHeight;

		// Example: padding 10 and verLabelViewWidth 60 put the bar's center at x 70, with the
		// label column to its left.
		int startX = left + padding + mConfig.verLabelViewWidth;
		int endX = right - padding - mConfig.curvePaddingRight;
		// Bottom of the bar and top of the horizontal label band.
		int startY = bottom - horLabelHeight;

		final float gradientStrokeWidth = mConfig.verGradientStrokeWidth;

		// Axis line from the bar's right edge (the stroke is centered on startX) to right -
		// 2*padding, nudged by the two stroke widths so it meets the lowest tick.
		canvas.drawLine(startX + gradientStrokeWidth / 2, startY + mConfig.verSmallLineStrokeWidth / 2 - mConfig.horLineStrokeWidth,
				right - padding * 2, startY + mConfig.verSmallLineStrokeWidth / 2 - mConfig.horLineStrokeWidth, mHorPaint);

		// Height of one bar segment, set by the pre-draw listener; it is 0 until that listener has
		// run.
		final float step = mStep;
		int smallWidth = mConfig.verSmallLineWidth;

		final int cnt = mVerLabels.size();
		for (int i = 0; i < cnt; i++) {
			// Shader i was built over the same startX, startY and step as segment i, so each
			// gradient exactly spans its segment.
			mVerPaint.setShader(mGradientShaders.get(i));
			canvas.drawLine(startX, startY - (i + 1) * step,
					startX, startY - i * step, mVerPaint);// 此时,i=0,坐标[X:  startY - (i + 1) * mStep= "startY - mStep" --- startY-i* mStep = startY ]
			// 从 底部(i=0) 到 顶部
			
			// 绘制各个标签前面的小线段
			mSmallLinePaint.setColor(mGradientColors.get(i).downColor);
			// Tick at the bottom of segment i, from smallWidth left of the bar to its right edge,
			// in that segment's bottom color.
			canvas.drawLine(startX - smallWidth,
					startY - i * step, startX + gradientStrokeWidth / 2, startY - i * step, mSmallLinePaint);
		}

		// The curve starts at the bar's right edge. Labels are drawn after it, so they sit on top
		// of the curve.
		drawDatas(canvas, (int) (startX + gradientStrokeWidth / 2), endX, startY);

		drawHorizontalLabels(canvas, startX, endX, startY);

		drawVerticalLabels(canvas, startX, startY, padding, horLabelHeight, smallWidth);

	}

	/**
	 * 绘制垂直(y轴)方向上的标签
	 * 
	 * @param canvas
	 *            绘图canvas
	 */
	private void drawVerticalLabels(Canvas canvas, int startX, int startY, final int padding,
			final int horLabelHeight, float smallWidth) {
		// Example: padding 10, verLabelViewWidth 60 and smallWidth 12 give 10 + 48 / 3 = 26 as the
		// text's center x.
		float centerX = padding
				+ (mConfig.verLabelViewWidth - smallWidth )
				/ 3;

		mCirclePaint.setTextSize(mConfig.verLabelTextSize);
		// Truncated to whole pixels, so label i sits at startY - i * (int) mStep.
		int step = (int) mStep;
		int baseY = startY;
		int len = mVerLabels.size();
		for (int i = 0; i < len; i++) {
			VerticalLabel verLabel = mVerLabels.get(i);
			mCirclePaint.setColor(verLabel.color);
			String label;
			if (mConfig.formatter != null) {
				label = mConfig.formatter.formate(verLabel.yValue, false);
			} else {
				label = String.format(Locale.getDefault(), "%.1f", verLabel.yValue);
			}
			// Centers the text vertically in a band of horLabelHeight around the tick line at
			// baseY.
			int baseline = CurveUtil.getBaseline(mCirclePaint, baseY - horLabelHeight / 2, baseY + horLabelHeight / 2);
			canvas.drawText(label, centerX, baseline, mCirclePaint);
			baseY = baseY - step;
			if (Debug) {
				Log.v(TAG, "vertical label = " + label);
			}
		}

		mCirclePaint.setTextSize(mConfig.verUnitTextSize);
		mCirclePaint.setColor(mConfig.verUnitColor);
		// After the loop baseY is the top of the bar; the unit goes step/5 below it. Example: a
		// step of 50 moves it down 10 px.
		baseY += step / 5;
		int baseline = CurveUtil.getBaseline(mCirclePaint, baseY - horLabelHeight / 2, baseY + horLabelHeight / 2);
		canvas.drawText(mConfig.verUnit, centerX, baseline, mCirclePaint);
	}

	/**
	 * 绘制横向(x轴)方向上的标签
	 * 
	 * @param canvas
	 *            绘图canvas
	 * 
	 * @param startX
	 *            开始画水平标签的起始点 (left + padding + verLabelViewWidth)
	 * @param endX
	 *            结束画水平标签的终止点 (right - padding - curvePaddingRight)
	 * @param startY
	 *            水平标签的位置高 (bottom - horLabelViewHeight)
	 */
	private void drawHorizontalLabels(Canvas canvas, int startX, int endX, int startY) {
		if (mDatas.size() == 0) {
			return;
		}
		double realWith = mDatas.get(mDatas.size() - 1).x - mDatas.get(0).x;
		// The policy is given the graph's pixel width and the x span of the data.
		int cnt = mConfig.dividePolicy.divideInto(true, mGraphWidth, realWith);
		CurveUtil.CurveInfo info = CurveUtil.getCurveInfo(mDatas, mVerLabels, mGraphWidth, mGraphHeight);
		// Integer division: mGraphWidth 500, curvePaddingRight 20 and cnt 5 give 96 px. A policy
		// returning 0 throws ArithmeticException.
		float perSize = (mGraphWidth - mConfig.curvePaddingRight) / cnt;
		final Paint paint = mCirclePaint;
		paint.setTextSize(mConfig.horLabelTextSize);
		// Centers the text between the axis and the bottom padding.
		mHorBaseline = CurveUtil.getBaseline(mCirclePaint, startY, getHeight() - mConfig.wholePadding);
		paint.setColor(mConfig.horLabelColor);
		final int horBaseline = mHorBaseline;
		// Labels go from startX every perSize while they stay within endX, so there are usually
		// cnt+1 labels.
		for (int i = 0; ; i++) {
			if (startX + i * perSize <= endX) {
				// Turns the pixel offset back into data units. Example: minX 0, rateX 2 px per
				// unit and perSize 96 make the second label 48.
				double val = info.minX + i * (perSize / info.rateX);// 按照标签等分算得
				String label;
				if (mLabelFormatter == null) {
					label = String.format(Locale.getDefault(), "%.1f", val);
				} else {
					label = mLabelFormatter.formate(val, true);
				}
				canvas.drawText(label, (startX + i * perSize), horBaseline, paint);
			} else {
				break;
			}
		}
		if(Debug){
			Log.i(TAG, String.format("perSize = %.2f,cnt = %d", perSize,cnt));
		}
	}

	private List<BoldPointInfo> mTmpBoldInfos = new ArrayList<>();
	private List<MarkPointInfo> mTempMarkInfos = new ArrayList<>();

	/**
	 * 绘制曲线、加粗点和标记
	 * 
	 * @param canvas
	 *            绘图canvas
	 * @param startX
	 *            开始画曲线的起始点 (left + padding + verLabelViewWidth + verGradientStrokeWidth / 2)
	 * @param endX
	 *            结束画曲线的终止点 (right - padding - curvePaddingRight)
	 * @param startY
	 *            水平标签的位置高 (bottom - horLabelViewHeight)
	 */
	private void drawDatas(Canvas canvas, int startX, int endX, int startY) {
		final List<CurveData> datas = mDatas;
		final int size = datas.size();
		// A polyline needs at least two points, so nothing is drawn for fewer, not even their
		// circles or marks.
		if (size < 2) {
			return;
		}
		// rateX and rateY are pixels per data unit, as the mappings below use them.
		CurveUtil.CurveInfo cinfo = CurveUtil.getCurveInfo(datas, mVerLabels, mGraphWidth, mGraphHeight);

		final double minX = cinfo.minX;
		final double minY = cinfo.minY;
		final double maxY = cinfo.maxY;

		final double rateX = cinfo.rateX;
		final double rateY = cinfo.rateY;

		float pointX;
		float pointY;

		if (Debug) {
			Log.i(TAG, String.format("minY = %.1f , maxY = %.1f", minY, maxY));
			Log.i(TAG, String.format("rateX = %.1f , rateY = %.1f", rateX, rateY));
		}

		// The lists are refilled from the data on every draw, so circles and marks always match
		// the current points.
		mTmpBoldInfos.clear();
		mTempMarkInfos.clear();

		for (int i = 0; i < size; i++) {
			CurveData data = datas.get(i);
			// Example: startX 70, minX 0, rateX 2 and x 10 give 90. Points past endX are pulled
			// back to endX.
			pointX = (float) (startX + (data.x - minX) * rateX);
			if (pointX > endX) {
				if (Debug) {
					Log.w(TAG, String.format("pointX = %f > endX = %d", pointX, endX));
				}
				pointX = endX;
			}
			// Screen y grows downward, so larger values rise. Example: startY 400, minY 0, rateY 5
			// and y 20 give 300.
			pointY = (float) (startY - (data.y - minY) * rateY);
			if (Debug) {
				Log.i(TAG, "data.y =  " + data.y + ",data.x = " + data.x);
				Log.i(TAG, String.format("pointX = %.1f, pointY = %.1f", pointX, pointY));
			}
			if (i == 0) {
				mPath.moveTo(pointX, pointY);
			} else {
				mPath.lineTo(pointX, pointY);
			}

			if (data.boldInfo != null && mTmpBoldInfos != null) {
				// The holders come from the shared pools, which the pre-draw listener creates, so
				// drawing depends on that listener having run.
				mTmpBoldInfos.add(CacheHelper.sBoldPointInfoPool.obtain().set(pointX, pointY, data.boldInfo.radius, data.boldInfo.color));
			}
			if (data.markInfo != null && mTempMarkInfos != null) {
				mTempMarkInfos.add(CacheHelper.sMarkPointInfoPool.obtain().set(pointX, pointY, data.y, data.markInfo));
			}
		}

		// Circles and marks are drawn after the path, so they cover the line.
		canvas.drawPath(mPath, mCurvePaint);

		// 绘制加粗点
		for (int i = 0, len = mTmpBoldInfos.size(); i < len; i++) {
			BoldPointInfo info = mTmpBoldInfos.get(i);
			mCirclePaint.setColor(info.color);
			canvas.drawCircle(info.x, info.y, info.radius, mCirclePaint);
		}

		// 绘制标记
		final int dis = mConfig.markDistance;
		String unit = mConfig.verUnit;
		for (int i = 0, len = mTempMarkInfos.size(); i < len; i++) {
			MarkPointInfo info = mTempMarkInfos.get(i);
			int newX = (int) (info.x + dis);
			CurveData.MarkInfo mi = info.markInfo;
			Drawable bg = mi.rightBackground;

			// A mark normally sits markDistance to the right of its point. If it would pass endX,
			// it flips to the left and uses the left background. Example: endX 500, width 80, x
			// 430, distance 10 gives newX 440 > 420, so newX becomes 340.
			if (newX > endX - mi.width) {
				newX = (int) (info.x - dis - mi.width);
				bg = mi.leftBackground;
			}
			// The box is centered vertically on the point.
			int top = (int) (info.y - mi.height / 2);
			int bottom = (int) (info.y - mi.height / 2 + mi.height);

			bg.setBounds(newX, top, newX + mi.width, bottom);
			bg.draw(canvas);

			mCirclePaint.setColor(mi.textColor);
			mCirclePaint.setTextSize(mi.textSize);
			// Moves x to the box center, because the paint centers text on x.
			newX += mi.width / 2;
			int baseLine = CurveUtil.getBaseline(mCirclePaint, top, bottom);
			String label;
			if (mLabelFormatter != null) {
				label = mLabelFormatter.formateMarkInfo(info.realY, unit);
			} else {
				label = String.format("%.1f", info.realY) + unit;
			}
			canvas.drawText(label, newX, baseLine, mCirclePaint);
		}

	}

	@Override
	public IUpdate setUnitText(String unitText) {
		// Read directly at draw time; updateView makes it show.
		mConfig.verUnit = unitText;
		return this;
	}

	@Override
	public IUpdate appendCurveDatas(CurveData... datas) {
		return appendCurveDatas(Arrays.asList(datas));
	}

	@Override
	public IUpdate appendCurveDatas(List<CurveData> datas) {
		// mDatas must be a modifiable list; the whole list is sorted again by x after adding.
		mDatas.addAll(datas);
		Collections.sort(mDatas, sDefaultCompartor);
		mPath.reset();
		return this;
	}

	@Override
	public IUpdate resetCurveDatas(List<CurveData> datas) {
		// As in setCurveDatas, the caller's list is sorted in place and kept by reference.
		Collections.sort(datas, sDefaultCompartor);
		mDatas = datas;
		mPath.reset();
		return this;
	}

	@Override
	public void updateView() {
		// Removing first keeps the listener registered only once, so it runs once before the next
		// draw and picks up size or color changes.
		getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
		getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
		// invalidate may only be called on the UI thread; postInvalidate queues the redraw from
		// other threads.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() {
		// The point pools are shared by every CurveView, so a view that goes leaves them to the rest.
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public IUpdate resetVerticalLabelBounds(double min, double max) {
		setVerticalLabelBounds(min, max);
		return this;
	}

	@Override
	public IUpdate clearAllBoldInfos() {
		List<CurveData> datas = mDatas;
		// Only the data objects change; the next draw rebuilds the circle and mark lists from
		// them.
		for (int i = 0, size = datas.size(); i < size; i++) {
			CurveData data = datas.get(i);
			data.boldInfo = null;
		}
		return this;
	}

	@Override
	public IUpdate clearAllMarkInfos() {
		List<CurveData> datas = mDatas;
		for (int i = 0, size = datas.size(); i < size; i++) {
			CurveData data = datas.get(i);
			data.markInfo = null;
		}
		return this;
	}

	@Override
	public IUpdate clearAllBoldAndMarkInfos() {
		List<CurveData> datas = mDatas;
		for (int i = 0, size = datas.size(); i < size; i++) {
			CurveData data = datas.get(i);
			data.markInfo = null;
			data.boldInfo = null;
		}
		return this;
	}

	private final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			// 在onDraw()方法前,提前构造必要的对象
			if (CacheHelper.sBoldPointInfoPool == null) {
				CacheHelper.sBoldPointInfoPool = new Pool<BoldPointInfo>() {
					@Override
					protected BoldPointInfo newObject() {
						return new BoldPointInfo();
					}
				};
			}
			if (CacheHelper.sMarkPointInfoPool == null) {
				CacheHelper.sMarkPointInfoPool = new Pool<MarkPointInfo>() {
					@Override
					protected MarkPointInfo newObject() {
						return new MarkPointInfo();
					}
				};
			}
			// Asks the pools to get ready for the configured numbers of circles and marks.
			CacheHelper.sBoldPointInfoPool.prepare(mConfig.boldPointCount);
			CacheHelper.sMarkPointInfoPool.prepare(mConfig.markPointCount);

			// 平均分垂直标签,的到每个梯度段的实际距离
			final int padding = mConfig.wholePadding;
			final int horLabelHeight = mConfig.horLabelViewHeight;
			
			// Example: height 600, padding 10 and horLabelHeight 40 give 540 px. With 3 labels,
			// each segment is 180 px.
			int realHeight = getHeight() - padding * 2 - horLabelHeight;// 做边界减去底部坐标block
			final int cnt = mVerLabels.size();
			float gradientLength = realHeight * 1.0F / cnt;
			mStep = gradientLength;
			int left = 0;
			int bottom = getHeight();

			final int verLabelWidth = mConfig.verLabelViewWidth;
			int startX = left + padding + verLabelWidth;
			int startY = bottom - horLabelHeight;

			mGradientShaders.clear();
			int len = mGradientColors.size();
			for (int i = 0; i < len; i++) {
				GradientColorGroup colorGroup = mGradientColors.get(i);

				// Each gradient runs from upColor at the segment's top to downColor at its bottom,
				// over the same coordinates onDraw uses for segment i.
				Shader shader = new LinearGradient(startX, startY - (i + 1) * gradientLength,
						startX, startY - i * gradientLength, colorGroup.upColor, colorGroup.downColor,
						Shader.TileMode.REPEAT);
				mGradientShaders.add(shader);
			}

			// 算出曲线的实际宽高
			mGraphWidth = getWidth() - padding * 2 - verLabelWidth;
			// Integer math: 540 * 2 / 3 = 360, which is every segment except the top one.
			mGraphHeight = (getHeight() - padding * 2 - horLabelHeight)
					* (mVerticalCount - 1)
					/ (mVerticalCount);
			getViewTreeObserver().removeOnPreDrawListener(this);
			// Returning true lets the pending draw go ahead.
			return true;
		}
	};

	private List<GradientColorGroup> mGradientColors;
	/**
	 * Kept in the same order as mGradientColors, one shader per bar segment.
	 */
	private List<Shader> mGradientShaders;

	private List<VerticalLabel> mVerLabels;
	private List<CurveData> mDatas;
	private LabelFormatter mLabelFormatter;

	private float mStep;
	/**
	 * Number of bar segments; the curve's height uses all but the top one.
	 */
	private int mVerticalCount;

	private int mGraphWidth;
	private int mGraphHeight;

	private int mHorBaseline;

	/**
	 * Ascending x order, which the curve and the x labels depend on.
	 */
	private static final Comparator<CurveData> sDefaultCompartor = new Comparator<CurveData>() {

		@Override
		public int compare(CurveData lhs, CurveData rhs) {
			return Double.compare(lhs.x, rhs.x);
		}
	};

	/**
	 * Ascending yValue order, so label 0 is the bottom of the bar.
	 */
	private static final Comparator<VerticalLabel> sVerLabelComparator = new Comparator<VerticalLabel>() {

		@Override
		public int compare(VerticalLabel lhs, VerticalLabel rhs) {
			return Double.compare(lhs.yValue, rhs.yValue);
		}
	};

	/**
	 * Pooled holder for one mark: its pixel position, the raw y value shown as its text, and its
	 * style.
	 */
	static class MarkPointInfo {

		float x;
		float y;
		double realY;
		CurveData.MarkInfo markInfo;

		MarkPointInfo() {
		}

		MarkPointInfo(float x, float y, double realY, CurveData.MarkInfo markInfo) {
			set(x, y, realY, markInfo);
		}

		/**
		 * Returns this, so it can be chained right after a pool obtain().
		 */
		public MarkPointInfo set(float x, float y, double realY, CurveData.MarkInfo markInfo) {
			this.x = x;
			this.y = y;
			this.realY = realY;
			this.markInfo = markInfo;
			return this;
		}

	}

	/**
	 * Pooled holder for one filled circle: its center, radius and color.
	 */
	static class BoldPointInfo {
		float x;
		float y;
		float radius;
		int color;

		BoldPointInfo() {
		}

		BoldPointInfo(float x, float y, float radius, int color) {
			set(x, y, radius, color);
		}

		public BoldPointInfo set(float x, float y, float radius, int color) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.color = color;
			return this;
		}

	}

}
