package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.model.BatteryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void coolButtonStopsBackgroundAppsAndReportsTheDrop() throws Exception {
        MainActivity main = guideDone();
        final List<String> percents = new ArrayList<>();
        ((TextView) main.findViewById(R.id.progressCoolContent)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { percents.add(s.toString()); }
        });
        String drops = "SELECT drop_tempt_day, drop_tempt_count, drop_tempt_degree FROM es_drop_temperature";
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        for (int run = 1; run <= 2; run++) {
            // 2 user apps stopped, 200 MB freed: 0.02 * 2 + 0.007 * 200 = 1.44, shown as 1.4; with no
            // reading stored the run starts from 35.
            cool(main, "com.game.one", "com.android.phone", "com.chat.two");
            assertEquals(Arrays.asList("com.game.one", "com.chat.two"), Device.KILLED);
            assertEquals("Closed 2 apps. Freed 210 MB of memory. Cooled down by 1.4 °C. ", text(main, R.id.talkBox));
            assertEquals(Arrays.asList(today + "|" + run + "|" + 1.4f * run), Device.rows(app, drops));
            if (run == 1) {
                assertEquals("20%", percents.get(19));
                assertEquals("100%", percents.get(percents.size() - 1));
                SharedPreferences sp = app.getSharedPreferences("coolme_sp", 0);
                assertEquals(35f - 1.4f, sp.getFloat("battery_temperature", 0), 0.001);
                assertTrue(sp.getBoolean("temperature_lock", false));
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                assertEquals("Your phone cooled down by 1.4°C", ((TextView) shadowOf(nm).getNotification(99)
                        .contentView.apply(app, null).findViewById(R.id.tv_info)).getText().toString());
            }
        }
    }

    @Test
    public void firstCoolFromTheGuideMovesItToTheLoginStep() throws Exception {
        Device.running(app, "com.android.phone");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guide_cool_button).performClick();
        Device.runCool(app);
        Await.until(() -> "100%".equals(text(main, R.id.progress_guide_content)));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        assertEquals(View.GONE, main.findViewById(R.id.guide_cool).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_login).getVisibility());
        // Nothing to stop, so the drop is 0, which the guide shows as 2.5.
        assertTrue(text(main, R.id.guide_cooled_result).startsWith("Your phone cooled down by 2.5°C."));
        assertEquals(app.getString(R.string.cooled_no_need), text(main, R.id.talkBox));
    }

    @Test
    public void whiteListIsStoredHandedBackAndSparedByTheNextCool() throws Exception {
        install("com.game.one", "Game", 0);
        install("a.system.tool", "Tool", ApplicationInfo.FLAG_SYSTEM);
        install("com.chat.two", "Chat", 0);
        MainActivity main = guideDone();
        main.findViewById(R.id.iv_tools).performClick();
        View menuItem = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.iv_whitelist);
        menuItem.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        WhiteListActivity screen = Robolectric.buildActivity(WhiteListActivity.class,
                Device.delivered(request.intent)).setup().get();
        ListView list = Await.until(() -> (ListView) screen.findViewById(R.id.lv_whitelist));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        assertEquals(Arrays.asList("CoolMe", "Game", "Chat", "Tool"), names);
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        screen.findViewById(R.id.bt_confirm).performClick();
        Await.until(screen::isFinishing);
        List<String> chosen = Arrays.asList("com.game.one", "com.chat.two");
        assertEquals(chosen, Device.rows(app, "SELECT wl_package_name FROM es_whitelist"));

        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                Device.delivered(shadowOf(screen).getResultIntent()));
        menuItem.performClick();
        List<String> passed = new ArrayList<>();
        for (AppInfo info : Device.delivered(shadowOf(main).getNextStartedActivity())
                .<AppInfo>getParcelableArrayListExtra("white_list")) {
            if (info.isInWhiteList()) {
                passed.add(info.getPackName());
            }
        }
        assertEquals(chosen, passed);

        cool(main, "com.game.one", "com.other.three", "com.chat.two");
        assertEquals(Arrays.asList("com.other.three"), Device.KILLED);
    }

    @Test
    public void sunSizeFollowsTheStatusBandsAt28And35() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        float[][] cases = {{28f, 0.8f}, {28.1f, 1f}, {34.9f, 1f}, {35f, 1.3f}};
        for (float[] c : cases) {
            BatteryInfo info = new BatteryInfo();
            info.temperature = c[0];
            BatterInfoManager.getDefault().onBatteryInfoChange(info);
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            assertEquals("at " + c[0], c[1], main.findViewById(R.id.sun_icon).getScaleX(), 0.001);
        }
    }

    private MainActivity guideDone() {
        app.getSharedPreferences("user_guide", 0).edit().putBoolean("show_guide_cool", true)
                .putBoolean("show_guide_login", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the cool button with these apps running and waits until the talk box gives the result. */
    private void cool(MainActivity main, String... running) throws Exception {
        Device.running(app, running);
        main.findViewById(R.id.iv_cooldown).performClick();
        Device.runCool(app);
        Await.until(() -> main.findViewById(R.id.progressCoolContent).getVisibility() == View.VISIBLE);
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return main.findViewById(R.id.progressCoolContent).getVisibility() == View.GONE;
        });
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void install(String name, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
