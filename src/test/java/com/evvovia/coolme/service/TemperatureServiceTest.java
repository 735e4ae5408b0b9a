/*
 * Feeds battery broadcasts through Device.report, with notifications on, the service started and
 * the home screen open. It checks every place a reading ends up: the over-heat prompt (id 2), the
 * home screen's text, one es_temperature row per day, the battery values in coolme_sp, and the
 * ongoing notification's text, thermometer and icon. A second reading checks that the day's row is
 * updated rather than added, and that a newly opened home screen shows the latest value.
 */
package com.evvovia.coolme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TemperatureServiceTest {

    @Test
    public void batteryBroadcastIsShownStoredAndHandedToTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.notificationsOn(app);
        Device.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String readings = "SELECT tempt_day, tempt_real_temperature FROM es_temperature";

        Device.report(382);
        // The over-heat prompt comes last, after the reading has been handled in the background.
        Notification overHeat = Await.until(() -> Device.posted(2));
        assertEquals(R.layout.notification_prompt_overheated, overHeat.contentView.getLayoutId());
        // The screen gets the reading on the main thread (a view set from another thread throws).
        assertEquals("38.2°C", ((TextView) main.findViewById(R.id.temperature)).getText().toString());
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        // The row pairs today's date in yyyy_MM_dd with the reading in °C.
        assertEquals(Arrays.asList(today + "|38.2"), Device.rows(app, readings));
        SharedPreferences sp = app.getSharedPreferences("coolme_sp", 0);
        assertEquals(38.2f, sp.getFloat("battery_temperature", 0), 0);
        // Level, scale and voltage are expected as Device.report sends them along with the
        // temperature.
        assertEquals(45, sp.getInt("battery_level", 0));
        assertEquals(50, sp.getInt("battery_scale", 0));
        assertEquals(4.2f, sp.getFloat("battery_voltage", 0), 0);
        View ongoing = Device.shade(R.id.notifi_app_temperature_txtv, "38.2°C");
        // 38.2 is above 35, which gives the hot thermometer and the high icon.
        assertEquals(R.drawable.notifi_thermometer_hot, Device.drawable(ongoing, R.id.notifi_app_temperature_imgv));
        assertEquals(R.drawable.notification_high_icon, Device.drawable(ongoing, R.id.iv_notify_icon));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        // The earlier prompt was cancelled, so the wait below sees the post caused by this 39.0°C
        // reading.
        Device.report(390);
        Await.until(() -> Device.posted(2));
        assertNotNull(Device.shade(R.id.notifi_app_temperature_txtv, "39.0°C"));
        // Still one row: the same day's row now holds 39.0.
        assertEquals(1, Device.rows(app, readings).size());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("39.0°C", ((TextView) opened.findViewById(R.id.temperature)).getText().toString());
    }
}
