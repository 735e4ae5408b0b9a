/*
 * Turns battery-changed broadcasts into BatteryInfo objects while the service runs. When a cooling
 * lock is set, the stored locked temperature replaces the reading. Each reading becomes the
 * manager's last info at once, then a background task updates the ongoing notification, notifies
 * the battery manager and saves the reading. Saving happens at most once a minute: it writes a
 * database row and the preference keys that ExecutorService later reads, then informs the listener
 * on the main thread. Back on the main thread, a reading above the configured high value shows an
 * over-heat notification.
 */
package com.evvovia.coolme.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.common.IBatteryInfoListener;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.db.TemperatureInfo;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.utils.SPHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TemperatureService extends Service {

    private final static String TAG = "TemperatureService";
    /**
     * Day key in year_month_day form with underscores, using the device's default locale.
     */
    private static final SimpleDateFormat sDayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
    /**
     * Minimum gap in milliseconds between two saved readings.
     */
    private static final int BATTERY_PERIOD = 60 * 1000;
    /**
     * Zero means nothing has been saved yet, so the first reading is always saved.
     */
    private long mLastTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after it is registered.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Missing extras fall back to 0, false or null.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                // The platform reports tenths of a degree Celsius, so 315 becomes 31.5.
                float tempt = temperature * 1f / 10;

                // The locked value is used only when it is nonzero and the temperature_lock flag
                // is set; ExecutorService sets both after a cooling run and InternalTimer clears
                // the flag.
                if (BatterInfoManager.getDefault().getLockedTemperature() != 0 && SPHelper.getBoolean(context, "temperature_lock", false)) {
                    tempt = BatterInfoManager.getDefault().getLockedTemperature();
                }

                Log.i(TAG, "temperature = " + tempt);
                // Voltage arrives in millivolts and is stored in volts, so 4200 becomes 4.2.
                BatteryInfo batteryInfo = new BatteryInfo(tempt, technology, voltage / 1000f, level, scale, icon_small, present, status, health, plugged);

                // Set right away on the receiving thread, so readers see the new reading before
                // the background work finishes.
                BatterInfoManager.getDefault().setLastBatteryInfo(batteryInfo);

                new AsyncTask<BatteryInfo, Void, BatteryInfo>() {
                    @Override
                    protected BatteryInfo doInBackground(BatteryInfo... params) {
                        BatteryInfo batteryInfo = params[0];
                        AppNotificationHelper.getInstance().updateMainNotificationOngoing(
                                AppContext.getInstance(), batteryInfo);
                        BatterInfoManager.getDefault().onBatteryInfoChange(batteryInfo);
                        save(batteryInfo);
                        return batteryInfo;
                    }

                    @Override
                    protected void onPostExecute(BatteryInfo batteryInfo) {
                        // Runs on the main thread after the background work, and only for readings
                        // strictly above the configured value.
                        if (batteryInfo.temperature > Configures.TEMPERATURE_HIGH_STANDARD_VALUE) {
                            AppNotificationHelper.getInstance().showPromptOverHeatedNotification();
                        }
                    }
                }.execute(batteryInfo);

            }
        }
    };

    /**
     * Throttles writes. For example, broadcasts at 0 s, 30 s and 65 s are saved at 0 s and 65 s
     * only, because 30 s falls inside the 60 s period.
     */
    private void save(BatteryInfo batteryInfo) {

        if (mLastTime == 0) {
            mLastTime = System.currentTimeMillis();
        } else {
            final long current = System.currentTimeMillis();
            if (current - mLastTime < BATTERY_PERIOD) {
                return;
            }
            mLastTime = current;
        }

        final long time = System.currentTimeMillis();
        TemperatureInfo info = new TemperatureInfo();
        info.setDayTime(sDayFormat.format(new Date(time)));
        info.setRealTime(time);
        info.setRealTemperature(batteryInfo.temperature);

        DbUtil.TemperatureDao dao = DbUtil.createTemperatureDao(getApplicationContext());
        // The insert is made with the DAO's transaction option turned on.
        dao.setOpenTransaction(true);
        dao.insert(info);
        // Stores the reading's fields under these keys. The temperature key holds the locked value
        // while the lock is active, and ExecutorService reads it as the current temperature.
        SPHelper.newEditor(this).begin()
                .putBoolean("battery_present", batteryInfo.present)
                .putInt("battery_status", batteryInfo.status)
                .putInt("battery_health", batteryInfo.health)
                .putInt("battery_plugged", batteryInfo.plugged)
                .putInt("battery_level", batteryInfo.level)
                .putInt("battery_scale", batteryInfo.scale)
                .putInt("battery_icon_small", batteryInfo.icon_small)
                .putFloat("battery_voltage", batteryInfo.voltage)
                .putFloat("battery_temperature", batteryInfo.temperature)
                .putString("battery_technology", batteryInfo.technology)
                .commit();

        callback(time, batteryInfo);
    }


    /**
     * With no listener it only marks that new data exists. With a listener it posts the reading to
     * the main thread, along with the flag value read before any change; this method never clears
     * that flag.
     */
    private void callback(final long time, final BatteryInfo batteryInfo) {
        final IBatteryInfoListener l = BatterInfoManager.getDefault().getBatteryInfoListener();

        final boolean haveNew = SPHelper.getBoolean(this, "have_new_battery_info", false);
        if (l == null) {
            if (!haveNew) {
                SPHelper.putBoolean(this, "have_new_battery_info", true);
            }
        } else {
            final Handler handler = new Handler(AppContext.getInstance().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onGetBatteryInfo(time, batteryInfo, haveNew);
                }
            });
        }
    }


}
