/*
 * Shows the day's temperature curve and the battery details as two pages of a tab pager, along
 * with the user's name and icon. Creation builds both pages, registers for user and battery
 * callbacks and starts a background read of today's stored readings. That read fills the curve,
 * its min and max marks and the day's drop totals. A later live reading is appended to the curve
 * in place, widening its bounds when it sets a new extreme; otherwise a fresh read is started. The
 * icon opens a menu activity whose result selects the nickname or logout dialog.
 */
package com.evvovia.coolme.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.common.CurveViewHelper;
import com.evvovia.coolme.common.IBatteryInfoListener;
import com.evvovia.coolme.common.TemperatureSettingHelper;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.db.DropTemperatureInfo;
import com.evvovia.coolme.db.TemperatureInfo;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.network.HttpEngine;
import com.evvovia.coolme.utils.DialogUtil;
import com.evvovia.coolme.utils.MainWorker;
import com.evvovia.coolme.utils.SPHelper;
import com.evvovia.coolme.utils.TemperatureCalculator;
import com.evvovia.coolme.utils.ViewID;
import com.evvovia.coolme.widget.CircleImageView;
import com.evvovia.coolme.widget.MarketGrid;
import com.evvovia.coolme.widget.MarketPagerAdapter;
import com.evvovia.coolme.widget.TabViewPager;
import com.evvovia.coolme.widget.curve.CurveData;
import com.evvovia.coolme.widget.curve.CurveView;
import com.evvovia.coolme.widget.curve.LabelFormatter;
import com.evvovia.coolme.widget.dialog.NiftyDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, battery and user listener, so the registrations made in onCreate are
 * undone in onDestroy.
 */
public class MarketActivity extends BaseActivity implements View.OnClickListener, IBatteryInfoListener,
        UserManager.UserInfoListener {

    /**
     * Created together with this activity; it builds the curve view and receives the min and max
     * points to mark.
     */
    private CurveViewHelper mCurveViewHelper = new CurveViewHelper(this);

    /**
     * Margin added below the minimum and above the maximum when setting the curve's vertical
     * bounds, in the display unit; a day running from 28 to 33 is drawn from 25 to 36.
     */
    static final int TEMERATURE_RANGE = 3;
    /**
     * Day key that selects today's rows in both the temperature table and the drop table, so both
     * queries match on the same text form of the current date.
     */
    public static final SimpleDateFormat sDATEFORMAT = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
    /**
     * Formats curve x values, which are millisecond times, as hour and minute.
     */
    static final SimpleDateFormat sTodayFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    @ViewID(android.R.id.tabhost)
    private TabViewPager mMarketPager;
    @ViewID(R.id.icon)
    private CircleImageView mIcon;
    @ViewID(R.id.battery_tip)
    private TextView mBatteryTip;
    @ViewID(R.id.nick_name)
    private TextView mNickName;

    private TextView mBatteryTechnology;
    private TextView mBatteryHealth;
    private TextView mBatteryLevel;
    private TextView mBatteryScale;
    private TextView mBatteryVoltage;
    private CurveView mCurveView;
    private FrameLayout fl_graph_content;
    private TextView tv_count_info;
    /**
     * True from the start of a read until its result is shown; doGetData checks it so that reads
     * don't overlap.
     */
    private boolean mReading;
    private NiftyDialogBuilder mBuilder;

    private List<MarketGrid> mMarketList;
    /**
     * Today's extremes in the display unit, written by the background read and then kept current
     * by live readings.
     */
    private float mMaxTemperature;
    private float mMinTemperature;
    /**
     * Points where those extremes occur, kept so a new extreme can be marked together with the
     * other, unchanged one.
     */
    private CurveData mMaxTemperatureData;
    private CurveData mMinTemperatureData;
    /**
     * Unit setting read once in onCreate; curve values and labels use it, while the drop totals
     * read the setting afresh.
     */
    private int mUnitType;
    /**
     * Request code for the menu activity; onActivityResult acts only on results for this code.
     */
    public final static int REQUEST_CODE_CHANGE_NICK_NAME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_market);

        mMarketList = new ArrayList<>();
        // The graph page is built first because it creates fl_graph_content and tv_count_info,
        // which getDatas uses later in this method.
        MarketGrid today_grid = new MarketGrid(getResources().getStringArray(R.array.market_titles)[0], buildGraphView());
        // Inflating the battery page fills it at once from the last known battery info.
        View batteryView = initBatteryView();
        MarketGrid battery_grid = new MarketGrid(getResources().getStringArray(R.array.market_titles)[1], batteryView);
        mMarketList.add(today_grid);
        mMarketList.add(battery_grid);
        MarketPagerAdapter adapter = new MarketPagerAdapter(mMarketList);

        mMarketPager.setPagerAdapter(adapter);

        mIcon.setOnClickListener(this);
        mBatteryTip.setOnClickListener(this);

        mBuilder = NiftyDialogBuilder.getInstance(mContext, AlertDialog.THEME_HOLO_DARK);

        // The battery manager gets this activity both as its listener and in its listener list;
        // all three registrations are removed in onDestroy.
        UserManager.getInstance().registerUserInfoListener(this);
        BatterInfoManager.getDefault().setBatteryInfoListener(this);
        BatterInfoManager.getDefault().regesterBatterInfoListener(this);

        // Clears the new battery info flag, since the read started below shows everything stored
        // so far.
        boolean haveNew = SPHelper.getBoolean(getApplicationContext(), "have_new_battery_info", false);
        if (haveNew) {
            SPHelper.putBoolean(getApplicationContext(), "have_new_battery_info", false);
        }
        // Must be set before doGetData, because the background read converts each value with it.
        mUnitType = TemperatureSettingHelper.obtainTemperatureSys(this);
        doGetData();
        initProfile();
    }



    /**
     * Fills the name and icon from the current user; onUserInfoChanged does the same when the user
     * changes.
     */
    private void initProfile() {
        UserManager manager = UserManager.getInstance();

        mNickName.setText(manager.getUserInfo().nick_name);
        HttpEngine.getInstance().loadImage(manager.getUserInfo().user_ico_b, mIcon);

    }

    private View initBatteryView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tab_item_battery_view, null);

        mBatteryTechnology = (TextView) view.findViewById(R.id.battery_technology);
        mBatteryVoltage = (TextView) view.findViewById(R.id.battery_voltage);
        mBatteryLevel = (TextView) view.findViewById(R.id.battery_level);
        mBatteryScale = (TextView) view.findViewById(R.id.battery_scale);
        mBatteryHealth = (TextView) view.findViewById(R.id.battery_health);

        BatteryInfo lastBatteryInfo = BatterInfoManager.getDefault().getLastBatteryInfo();

        updateBatteryView(lastBatteryInfo);

        return view;
    }

    /**
     * Level is shown as a percent of scale using integer division, so level 45 and scale 50 give
     * 90 followed by the percent unit.
     */
    private void updateBatteryView(BatteryInfo info) {
        mBatteryLevel.setText((info.level * 100) / info.scale + getResources().getString(R.string.percent_unit));
        mBatteryScale.setText(info.scale + getResources().getString(R.string.percent_unit));
        mBatteryVoltage.setText(info.voltage + getString(R.string.voltage_unit));
        mBatteryTechnology.setText(info.technology);

        String health = "";
        String[] healthArray = getResources().getStringArray(R.array.battery_health);
        // Maps each health code to its fixed index in the battery_health string array; a code not
        // listed leaves the text empty.
        switch (info.health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                health = healthArray[5];
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD: // 良好
                health = healthArray[2];
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: // 电池过热
                health = healthArray[4];
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD: // 电池没有电
                health = healthArray[1];
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: // 电池电压过高
                health = healthArray[3];
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: // 未知错误
                health = healthArray[6];
                break;
            case BatteryManager.BATTERY_HEALTH_COLD: // 低温
            	health = healthArray[0];
            	break;
        }
        mBatteryHealth.setText(health);
    }

    private float transformUnitIfNeed(float val) {
        // Only Fahrenheit converts, matching the unit label choice below. Any other value leaves
        // the Celsius reading unchanged.
        return mUnitType == TemperatureSettingHelper.SYSTEM_FAHRENHEIT ? TemperatureCalculator.transformCelsiusToFahrenheit(val) :
                val;
    }

    /**
     * Shows a loading view, then reads and sorts today's rows off the main thread and builds the
     * curve points, extremes and drop totals. onPostExecute then swaps the curve in for the
     * loading view.
     */
    private void getDatas() {
        fl_graph_content.removeAllViews();
        fl_graph_content.addView(View.inflate(this, R.layout.fragment_loading, null));
        new AsyncTask<Void, Void, ResultData>() {

            @Override
            protected ResultData doInBackground(Void... params) {
                // 读取当天的所有记录
                List<TemperatureInfo> list = DbUtil.createTemperatureDao(mContext).findByCondition(null,
                        "tempt_day=?", new String[]{sDATEFORMAT.format(new Date(System.currentTimeMillis()))}, null);
                // Time order makes the points join from left to right.
                Collections.sort(list, sTemperatureComparator);
                int size = list.size();
                List<CurveData> curveDatas = new ArrayList<CurveData>();
                HashMap<Float, CurveData> minMap = new HashMap<Float, CurveData>();
                HashMap<Float, CurveData> maxMap = new HashMap<Float, CurveData>();
                mMinTemperature = 0;
                mMaxTemperature = 0;
                for (int i = 0; i < size; i++) {
                    TemperatureInfo info = list.get(i);
                    float tempt = transformUnitIfNeed(info.getRealTemperature());
                    CurveData data = new CurveData();
                    data.x = info.getRealTime();
                    data.y = tempt;
                    curveDatas.add(data);
                    // Zero marks the extremes as not yet set. Each read starts from zero, so the
                    // extremes come from this read's rows only.
                    if (mMinTemperature == 0) {
                        mMinTemperature = tempt;
                        mMaxTemperature = tempt;

                        minMap.put(mMinTemperature, data);
                        maxMap.put(mMaxTemperature, data);
                    }

                    // Only a strictly new extreme replaces the map entry. With readings 30, 28,
                    // 33, the first row sets both extremes to 30, then 28 becomes the minimum and
                    // 33 the maximum; a later equal value keeps the earlier point.
                    if (tempt < mMinTemperature) {
                        mMinTemperature = tempt;
                        minMap.put(mMinTemperature, data);
                    } else if (tempt > mMaxTemperature) {
                        mMaxTemperature = tempt;
                        maxMap.put(mMaxTemperature, data);
                    }

                }

                // The maps are keyed by temperature value. Both lookups give null when the list is
                // empty.
                final CurveData minData = minMap.get(mMinTemperature);
                final CurveData maxData = maxMap.get(mMaxTemperature);
                // Saved so that live readings in onGetBatteryInfo can re-mark the unchanged
                // extreme.
                mMinTemperatureData = minData;
                mMaxTemperatureData = maxData;

                // Hands the extreme points to the helper from this background thread, before the
                // curve is created or updated in onPostExecute.
                setMarkAndBoldInfo(minData, maxData);

                ResultData resultData = new ResultData(curveDatas);

                List<DropTemperatureInfo> dInfos = DbUtil.createDropTemperaureDao(mContext).findByCondition(null,
                        "drop_tempt_day=?", new String[]{sDATEFORMAT.format(new Date(System.currentTimeMillis()))},
                        null);
                // Only the first row for today supplies the drop count and total; with no row,
                // both are zero.
                if (dInfos != null && dInfos.size() != 0) {
                    resultData.totalDropCount = dInfos.get(0).getDropCount();
                    // The drop total uses transformDropedTemperature rather than the point
                    // conversion, and it checks the unit setting again instead of using mUnitType.
                    resultData.totalDropDegree = (TemperatureSettingHelper.obtainTemperatureSys(mContext)
                            == TemperatureSettingHelper.SYSTEM_FAHRENHEIT) ?
                            TemperatureCalculator.transformDropedTemperature(dInfos.get(0).getDropTemerature()) :
                            dInfos.get(0).getDropTemerature();
                } else {
                    resultData.totalDropCount = 0;
                    resultData.totalDropDegree = 0;
                }

                return resultData;
            }

            @Override
            protected void onPostExecute(ResultData result) {
                // Skips every view update if the activity is finishing.
                if (!isFinishing()) {
                    if (tv_count_info.getVisibility() != View.VISIBLE) {

                        tv_count_info.setVisibility(View.VISIBLE);
                    }
                    // The format string takes the count and the degree total, and Html.fromHtml
                    // renders its markup.
                    String text = String.format(Locale.getDefault(),
                            getString(R.string.market_drop_temperature_info), result.totalDropCount,
                            result.totalDropDegree);

                    tv_count_info.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    // The first finished read builds the curve view, and later reads reuse it with
                    // new bounds and data. Either way it takes the loading view's place.
                    if (mCurveView == null) {
                        mCurveView = mCurveViewHelper.create(result.curveDatas, mFormatter);
                        mCurveView.setVerticalLabelBounds(mMinTemperature - TEMERATURE_RANGE,
                                mMaxTemperature + TEMERATURE_RANGE);
                        mCurveViewHelper.setUnitText(mUnitType
                                == TemperatureSettingHelper.SYSTEM_FAHRENHEIT
                                ? getString(R.string.temperature_fahrenheit_unit)
                                : getString(R.string.temperature_centigrade_unit));
                    } else {
                        mCurveView.resetVerticalLabelBounds(mMinTemperature - TEMERATURE_RANGE,
                                mMaxTemperature + TEMERATURE_RANGE).resetCurveDatas(result.curveDatas).updateView();
                    }
                    fl_graph_content.removeAllViews();
                    fl_graph_content.addView(mCurveView);
                    // Ends the read begun by doGetData: it clears the new-info flag again and
                    // resets mReading so that the next doGetData can start a read.
                    if (mReading) {
                        boolean haveNew = SPHelper.getBoolean(getApplicationContext(), "have_new_battery_info",
                                false);
                        if (haveNew) {

                            SPHelper.putBoolean(getApplicationContext(), "have_new_battery_info", false);

                        }
                        mReading = false;
                    }

                }
            }
        }.execute();

    }

    /**
     * Carries the background read's points and drop totals to onPostExecute; the extremes travel
     * through the activity's fields instead.
     */
    static class ResultData {
        List<CurveData> curveDatas;
        int totalDropCount;
        float totalDropDegree;

        ResultData(List<CurveData> viewDatas) {
            this.curveDatas = viewDatas;
        }
    }

    private void setMarkAndBoldInfo(final CurveData minData, final CurveData maxData) {
        mCurveViewHelper.setMarkAndBoldInfo(minData, maxData);
    }

    /**
     * Orders by real time, earliest first. The result equals lhs minus rhs cut to an int, so lhs
     * at 2000 and rhs at 1000 give 1000, and lhs sorts later.
     */
    static final Comparator<TemperatureInfo> sTemperatureComparator = new Comparator<TemperatureInfo>() {

        @Override
        public int compare(TemperatureInfo lhs, TemperatureInfo rhs) {
            return -(int) (rhs.getRealTime() - lhs.getRealTime());
        }
    };

    /**
     * X values are times shown as HH:mm; y labels drop the fraction, so 33.8 shows as 33.
     */
    private final LabelFormatter mFormatter = new LabelFormatter() {

        @Override
        public String formate(double datax, boolean forX) {
            if (forX)
                return sTodayFormat.format(new Date((long) datax));
            else
                return "" + (int) datax;
        }

        // Mark text keeps one decimal in the default locale, so 36.27 shows as 36.3 followed by
        // the unit.
        @Override
        public String formateMarkInfo(double realY, String unit) {

            return String.format("%.1f", realY) + unit;
        }

    };

    @Override
    public void onClick(View v) {
        // The icon opens the menu activity for a result; the tip text opens the cooling tips
        // screen without one.
        switch (v.getId()) {
            case R.id.icon:
                launchActivityForResult(PopWindowActivity.class,REQUEST_CODE_CHANGE_NICK_NAME);
                break;
            case R.id.battery_tip:
                launchActivity(CoolingTipActivity.class);
                break;

            default:
                break;
        }

    }

    /**
     * Wraps the inflated graph layout in a full-size, centred, vertical container; the count line
     * stays hidden until the first read result arrives.
     */
    private LinearLayout buildGraphView() {

        LinearLayout ll = new LinearLayout(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(params);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        View v = View.inflate(this, R.layout.tab_item_graph_view, null);
        tv_count_info = (TextView) v.findViewById(R.id.tv_count_info);
        fl_graph_content = (FrameLayout) v.findViewById(R.id.fl_graph_content);
        tv_count_info.setVisibility(View.GONE);

        ll.addView(v);
        return ll;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Undoes the registrations made in onCreate before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        UserManager.getInstance().unregisterUserInfoListerner(this);
        BatterInfoManager.getDefault().clear();
        BatterInfoManager.getDefault().unregesterBatteryInfoListener(this);
        super.onDestroy();
    }

    @Override
    public void onGetBatteryInfo(long time, BatteryInfo info, boolean readFromDb) {
        if (mCurveView != null && !readFromDb) {
            float tempt = transformUnitIfNeed(info.temperature);
            System.out.println(" tempt = " + tempt);
            CurveData data = new CurveData(time, tempt);
            // A new maximum widens only the top bound and is re-marked alongside the saved minimum
            // point; with max 33 and min 28, a reading of 35 sets the bounds to 25 and 38. The
            // fields change only after marking.
            if (tempt > mMaxTemperature) {
                mCurveView.resetVerticalLabelBounds(mMinTemperature - TEMERATURE_RANGE,
                        tempt + TEMERATURE_RANGE);
                mCurveView.clearAllBoldAndMarkInfos();
                setMarkAndBoldInfo(mMinTemperatureData, data);

                mMaxTemperature = tempt;
                mMaxTemperatureData = data;
            } else if (tempt < mMinTemperature) {
                mCurveView.resetVerticalLabelBounds(tempt - TEMERATURE_RANGE, mMaxTemperature
                        + TEMERATURE_RANGE);
                mCurveView.clearAllBoldAndMarkInfos();

                setMarkAndBoldInfo(data, mMaxTemperatureData);
                mMinTemperature = tempt;
                mMinTemperatureData = data;
            }
            mCurveView.appendCurveDatas(data).updateView();

        } else {
            doGetData();
        }

    }

    @Override
    public void onBatteryInfoChanged(BatteryInfo info) {
        updateBatteryView(info);
    }

    /**
     * Builds the count text with the same format as the read result, converting the drop total for
     * Fahrenheit, then posts the text change through MainWorker.
     */
    @Override
    public void afterTapCool(int newDropTemperatureCount, float newTotalDropTemperature) {
        final String text = String.format(Locale.getDefault(), getString(R.string.market_drop_temperature_info),
                newDropTemperatureCount,
                TemperatureSettingHelper.obtainTemperatureSys(mContext) == TemperatureSettingHelper.SYSTEM_FAHRENHEIT ?
                        TemperatureCalculator.transformDropedTemperature(newTotalDropTemperature) :
                        newTotalDropTemperature);
        MainWorker.post(new Runnable() {

            @Override
            public void run() {
                tv_count_info.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

            }
        });

    }

    /**
     * Starts getDatas only when no read is running; onPostExecute clears mReading.
     */
    private void doGetData() {

        if (!mReading) {
            mReading = true;
            getDatas();
        }

    }

    /**
     * Reads the unit setting on each call, unlike mUnitType, which is fixed at creation.
     */
    public String getTemperatureUnit() {
        int res = R.string.temperature_centigrade_unit;
        if (TemperatureSettingHelper.obtainTemperatureSys(this) == TemperatureSettingHelper.SYSTEM_FAHRENHEIT)
            res = R.string.temperature_fahrenheit_unit;
        return getString(res);
    }

    /**
     * Ignores the passed code and entity and reads the user again from UserManager.
     */
    @Override
    public void onUserInfoChanged(int code, UserEntity userEntity) {
        UserEntity entity = UserManager.getInstance().getUserInfo();
        mNickName.setText(entity.nick_name);
        HttpEngine.getInstance().loadImage(entity.user_ico_b, mIcon);
    }

    /**
     * Closes the shared nickname or logout dialog when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBuilder.isShowing()) {
            mBuilder.dismiss();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PopWindowActivity sets RESULT_OK only for the nickname and logout buttons; its other
        // exits finish without a result and stop here.
        if (resultCode!=RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_NICK_NAME:
                // The type extra picks which dialog the shared builder shows.
                int type = data.getExtras().getInt(PopWindowActivity.TYPE_KEY);
                switch (type) {
                    case PopWindowActivity.TYPE_CHANGE_NICK_NAME:
                        //改昵称
                        DialogUtil.showChangeNickNameDialog(mContext, mBuilder);

                        break;
                    case PopWindowActivity.TYPE_LOGOUT:
                        //注销
                        DialogUtil.showLogoutDialog(mContext, mBuilder);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


}
