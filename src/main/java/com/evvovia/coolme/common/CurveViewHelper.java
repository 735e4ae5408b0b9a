/*
 * Builds and styles a CurveView temperature curve from the app's color and dimension resources.
 * create fills a CurveConfig, keeps it in cc and hands it to the new view, then sets the vertical
 * gradient on that view; setUnitText later edits that same kept config, so it needs create to have
 * run first. setMarkAndBoldInfo decorates the lowest and highest data points, and transformIfNeed
 * converts Celsius values to Fahrenheit when the saved temperature setting asks for it.
 */
package com.evvovia.coolme.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.MarketActivity;
import com.evvovia.coolme.utils.TemperatureCalculator;
import com.evvovia.coolme.widget.curve.CurveConfig;
import com.evvovia.coolme.widget.curve.CurveData;
import com.evvovia.coolme.widget.curve.CurveView;
import com.evvovia.coolme.widget.curve.LabelFormatter;

import java.util.List;

/**
 * 曲线图构造工具类.
 */

public class CurveViewHelper {

    /**
     * Every resource lookup and every read of the temperature setting goes through this context;
     * create also casts it to MarketActivity.
     */
    private Context mContext;
    /**
     * The config built by the latest create call; it is null until then, so calling setUnitText
     * before create throws NullPointerException.
     */
    private CurveConfig cc;

    public CurveViewHelper(Context context) {
        this.mContext = context;
    }

    /**
     * 创建一个基本曲线图
     *
     * @param datas     数据
     * @param formatter 水平标签格式器
     * @return
     */
    public CurveView create(List<CurveData> datas, LabelFormatter formatter) {
        Context context = mContext;

        Resources res = context.getResources();

        // 创建config
        CurveConfig config = new CurveConfig();

        // 设置数据、格式器
        config.datas = datas;
        config.formatter = formatter;

        // Sizes from getDimension are float pixels; the fields cast to int drop the fraction, so
        // 12.7 px becomes 12.
        config.horLabelColor = res.getColor(R.color.curve_horLabelColor);
        config.horLabelTextSize = res.getDimension(R.dimen.curve_horLabelTextSize);
        config.verLabelTextSize = res.getDimension(R.dimen.curve_verLabelTextSize);
        config.verUnitTextSize = res.getDimension(R.dimen.curve_verUnitTextSize);
        config.wholePadding = (int) res.getDimension(R.dimen.curve_wholePadding);
        config.verLabelViewWidth = (int) res.getDimension(R.dimen.curve_verLabelViewWidth);
        config.verSmallLineWidth = (int) res.getDimension(R.dimen.curve_verSmallLineWidth);
        config.horLabelViewHeight = (int) res.getDimension(R.dimen.curve_horLabelViewHeight);
        config.curveStrokeWidth = res.getDimension(R.dimen.curve_curveStrokeWidth);
        config.curveColor = res.getColor(R.color.curve_curveColor);
        config.horLineColor = res.getColor(R.color.curve_horLineColor);
        config.horLineStrokeWidth = res.getDimension(R.dimen.curve_horLineStrokeWidth);
        config.verGradientStrokeWidth = res.getDimension(R.dimen.curve_verGradientStrokeWidth);
        config.verSmallLineStrokeWidth = res.getDimension(R.dimen.curve_verSmallLineStrokeWidth);
        // The cast requires the helper to be built with a MarketActivity; any other Context throws
        // ClassCastException here.
        config.verUnit = ((MarketActivity) context).getTemperatureUnit();
        config.verUnitColor = res.getColor(R.color.curve_horLabelColor);
        config.verGradientTopColor = res.getColor(R.color.curve_verGradientTopColor);
        config.curvePaddingRight = (int) res.getDimension(R.dimen.curve_curvePaddingRight);
        // mark和bold的点数
        config.markPointCount = 2;
        config.boldPointCount = 2;

        // Kept before the view is built so that setUnitText can change the unit on this same
        // config object afterwards.
        this.cc = config;
        // 创建view
        CurveView curveView = new CurveView(context, config);
        // Runs after construction because the gradient is set through a method on the finished
        // view, not through the config.
        setOthers(curveView, res);
        // 把创建好的CurveView返回给用户
        return curveView;
    }

    /**
     * 设置温度单位
     *
     * @param unit
     */
    public void setUnitText(String unit) {
        // Only writes the field of the config kept by the last create call; a helper that has
        // built several views touches just the newest one.
        cc.verUnit = unit;
    }

    /**
     * 其他设置
     *
     * @param curveView
     * @param res
     */
    private void setOthers(CurveView curveView, Resources res) {
        // 垂直渐变色数组(上-->>下)
        int[] gradientColors = new int[]{
                res.getColor(R.color.curve_gradient1),
                res.getColor(R.color.curve_gradient2),
                res.getColor(R.color.curve_gradient3),
                res.getColor(R.color.curve_gradient4),
                res.getColor(R.color.curve_gradient5),
                res.getColor(R.color.curve_gradient6)
        };
        // Both bounds go through transformIfNeed, so they are in the same unit as the data when
        // the saved setting is Fahrenheit.
        curveView.setVerticalGradientColors(gradientColors, res.getColor(R.color.curve_verLabelColor),
                transformIfNeed(22.0f), transformIfNeed(34.0f));
    }

    /**
     * 设置mark和bold标签的样式
     *
     * @param lowest  最低温
     * @param highest 最高温
     */
    public void setMarkAndBoldInfo(CurveData lowest, CurveData highest) {
        Resources res = mContext.getResources();

        // 凸点bold信息
        int boldColor = res.getColor(R.color.curve_bold_color);
        float boldRadius = res.getDimension(R.dimen.curve_bold_radius);

        // 左右背景Drawable
        Drawable rightDrawable = res.getDrawable(R.drawable.bg_mark_left);
        // Both marks below receive these same two Drawable objects rather than separate instances.
        Drawable leftDrawable = res.getDrawable(R.drawable.bg_mark_right);
        // 文字和大小
        int textColor = res.getColor(R.color.curve_mark_color);
        float textSize = res.getDimension(R.dimen.curve_mark_text_size);
        // 标签(view)的宽高
        int width = (int) res.getDimension(R.dimen.curve_mark_view_width);
        int height = (int) res.getDimension(R.dimen.curve_mark_view_height);

        // Bold样式设置 (a point is null while today has no reading for it)
        if (lowest != null) lowest.boldInfo = new CurveData.BoldStyleInfo(boldColor, boldRadius);
        if (highest != null) highest.boldInfo = new CurveData.BoldStyleInfo(boldColor, boldRadius);

        // MarkInfo设置
        if (lowest != null) lowest.markInfo = new CurveData.MarkInfo(leftDrawable, rightDrawable, textSize, textColor, width, height);
        // Either point may be null on its own; a null one is left untouched while the other is
        // still styled.
        if (highest != null) highest.markInfo = new CurveData.MarkInfo(leftDrawable, rightDrawable, textSize, textColor, width, height);
    }

    /**
     * 如果当前设置为华氏度，就需要把摄氏度数据转换为华氏度的
     *
     * @param toBeConverted
     * @return
     */
    public float transformIfNeed(float toBeConverted) {
        // The preference is read on every call, so a unit change takes effect on the next
        // conversion without rebuilding the helper; any value other than SYSTEM_FAHRENHEIT returns
        // the input unchanged.
        boolean isFahrenheit = TemperatureSettingHelper.obtainTemperatureSys(mContext) == TemperatureSettingHelper.SYSTEM_FAHRENHEIT;
        if (isFahrenheit)
            return TemperatureCalculator.transformCelsiusToFahrenheit(toBeConverted);
        return toBeConverted;
    }

    /**
     * 创建一个图片drawable
     *
     * @param resID 图片对应的id
     * @return
     */
    public Drawable createDrawable(int resID) {
        Resources res = mContext.getResources();
        // Decodes a fresh bitmap on every call with no caching, so repeated calls for the same
        // resID each allocate their own bitmap and drawable.
        return new BitmapDrawable(res, BitmapFactory.decodeResource(res, resID));
    }

}
