/*
 * Checks the home screen end to end, with Device playing the system's part. It covers four
 * behaviours: battery readings change the temperature text and status image set; the frame
 * animation keeps its timing across pause and resume; the three-day dialog and the tools menu
 * share a PNG screenshot; and the cool button stops only user apps that are not white-listed, logs
 * the drop in the app's database and posts a result notification. cool() keeps a fixed order: set
 * the running processes, tap, deliver the queued ExecutorService start, then idle until the
 * progress text hides. guideDone() marks both guide steps done, so taps reach the main controls.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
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
    public void homeShowsTheReadingAndPicksTheStatusImages() throws Exception {
        // Runs the temperature service the app queued, then sends 37.2 °C as 372 tenths.
        Device.startService();
        Device.report(372);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView temperature = (TextView) main.findViewById(R.id.temperature);
        assertEquals("37.2°C", temperature.getText().toString());
        assertStatus(main, "high", 1.3f);

        // 281 and 280 tenths straddle the middle/low boundary, so 28.1 °C shows the middle set and
        // 28.0 °C the low one. 35.0 °C shows the high set again.
        Device.report(281);
        Await.until(() -> temperature.getText().toString().equals("28.1°C"));
        assertStatus(main, "middle", 1f);
        Device.report(280);
        Await.until(() -> temperature.getText().toString().equals("28.0°C"));
        assertStatus(main, "low", 0.8f);
        Device.report(350);
        Await.until(() -> temperature.getText().toString().equals("35.0°C"));
        assertStatus(main, "high", 1.3f);
    }

    @Test
    public void pausedAndResumedWithinAFrameTheAnimationRunsOnce() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView frames = (ImageView) home.get().findViewById(R.id.animationView);
        shadowOf(Looper.getMainLooper()).idleFor(175, TimeUnit.MILLISECONDS); // frame 4 shows
        home.pause().resume(); // starts again at frame 1, with frame 4's 50 ms not yet over
        List<String> everyQuarterFrame = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            everyQuarterFrame.add(shown(home.get(), frames).replaceAll(".*_", ""));
        }
        // After the resume, frames change at 50, 100 and 150 ms. So samples taken every 25 ms read
        // 1, 2, 2, 3, 3, 4.
        assertEquals(Arrays.asList("1", "2", "2", "3", "3", "4"), everyQuarterFrame);
    }

    @Test
    public void threeDayDialogAndToolsMenuShareAScreenshot() throws Exception {
        // The app reads the wall clock, which Robolectric leaves as it is: the stored install time
        // is moved back instead.
        SPHelper.putLong(app, "install_time", System.currentTimeMillis() - 3 * 86400000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three-day dialog is awaited over six seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        File shot = new File(Configures.CAPTURE_STORE_PATH);
        // The old capture is deleted so the check proves a new screenshot was written.
        shot.delete();
        dialog.findViewById(R.id.three_days_share).performClick();
        assertFalse(dialog.isShowing());
        assertShared(shadowOf(main).getNextStartedActivity(), shot);

        shot.delete();
        main.findViewById(R.id.iv_tools).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.iv_share).performClick();
        // The menu's share starts its chooser only after the looper runs, so it is polled for.
        assertShared(Await.until(() -> shadowOf(main).getNextStartedActivity()), shot);
    }

    private static void assertShared(Intent chooser, File shot) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_share_content),
                send.getStringExtra(Intent.EXTRA_TEXT));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(shot)) {
            // Reads the first four bytes of the capture.
            assertEquals(4, in.read(head));
        }
        // The first four bytes of the PNG signature; ISO-8859-1 maps byte 0x89 to U+0089 one to
        // one.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    /** The popsicle, the background and the animation's frames come from the status's set; the sun takes its size. */
    private static void assertStatus(MainActivity main, String status, float sun) {
        assertEquals("coolme_" + status + "_1000", shown(main, (ImageView) main.findViewById(R.id.popsicleView)));
        assertEquals("coolme_" + status + "_bg", name(main, main.findViewById(R.id.root).getBackground()));
        ImageView frames = (ImageView) main.findViewById(R.id.animationView);
        // Waits while frame 9 shows, for at most 200 × 50 ms = 10 s of looper time, so the check
        // sees a frame 1–8 of the current set.
        for (int i = 0; i < 200 && shown(main, frames).endsWith("_9"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(shown(main, frames), shown(main, frames).matches("coolme_" + status + "_[1-8]"));
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS); // it grows 2 s after the reading, for 1 s
        // The sun's scale must be within 0.001 of the expected value for the status.
        assertEquals(status, sun, main.findViewById(R.id.sun_icon).getScaleX(), 0.001);
    }

    private static String shown(MainActivity main, ImageView view) {
        return name(main, view.getDrawable());
    }

    private static String name(MainActivity main, Drawable drawable) {
        // Turns the drawable's source id into its entry name, such as "coolme_high_1000".
        return main.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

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
        // The day key uses the same yyyy_MM_dd format as the table's day column.
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        for (int run = 1; run <= 2; run++) {
            // 2 user apps stopped, 200 MB freed: 0.02 * 2 + 0.007 * 200 = 1.44, shown as 1.4; with no
            // reading stored the run starts from 35.
            cool(main, "com.game.one", "com.android.phone", "com.chat.two");
            assertEquals(Arrays.asList("com.game.one", "com.chat.two"), Device.KILLED);
            assertEquals("Closed 2 apps. Freed 210 MB of memory. Cooled down by 1.4 °C. ", text(main, R.id.talkBox));
            // There is one row per day, updated in place: count 1 with degree 1.4 after the first
            // run, then count 2 with 1.4f * 2 = 2.8.
            assertEquals(Arrays.asList(today + "|" + run + "|" + 1.4f * run), Device.rows(app, drops));
            if (run == 1) {
                // The 20th text change reads "20%", so the progress counts up one percent per
                // change.
                assertEquals("20%", percents.get(19));
                assertEquals("100%", percents.get(percents.size() - 1));
                SharedPreferences sp = app.getSharedPreferences("coolme_sp", 0);
                // With no earlier reading, the run starts from 35 and stores 35 − 1.4 = 33.6.
                assertEquals(35f - 1.4f, sp.getFloat("battery_temperature", 0), 0.001);
                assertTrue(sp.getBoolean("temperature_lock", false));
                // Notification 99 carries the cooling result.
                assertEquals("Your phone cooled down by 1.4°C", ((TextView) Device.posted(99)
                        .contentView.apply(app, null).findViewById(R.id.tv_info)).getText().toString());
                // When the talk box hides after the result and the tip, the popsicle may talk
                // again, even over the result of a run started sooner: start the next one after.
                Await.until(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    return main.findViewById(R.id.talkBox).getVisibility() != View.VISIBLE;
                });
            }
        }
    }

    @Test
    public void firstCoolFromTheGuideMovesItToTheLoginStep() throws Exception {
        // Only a spared system process is running, so the cool has nothing to stop.
        Device.running(app, "com.android.phone");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guide_cool_button).performClick();
        Device.runCool(app);
        Await.until(() -> "100%".equals(text(main, R.id.progress_guide_content)));
        // Three seconds of looper time let the guide move from the cool step to the log-in step.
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
        List<String> chosen = Arrays.asList("com.game.one", "com.chat.two");
        // Rows 1 and 2 are Game and Chat: row 0 is the app itself, and the system Tool comes last.
        assertEquals(chosen, pick(main, request.intent, 1, 2));
        menuItem.performClick();
        // The second tap starts the list again; it is parcelled as the system would deliver it,
        // carrying the stored choices as flags.
        Intent reopened = Device.delivered(shadowOf(main).getNextStartedActivity());
        List<String> passed = new ArrayList<>();
        for (AppInfo info : reopened.<AppInfo>getParcelableArrayListExtra("white_list")) {
            if (info.isInWhiteList()) {
                passed.add(info.getPackName());
            }
        }
        assertEquals(chosen, passed);

        cool(main, "com.game.one", "com.other.three", "com.chat.two");
        // The white-listed Game and Chat are spared, so only the other app is killed.
        assertEquals(Arrays.asList("com.other.three"), Device.KILLED);

        // Unchecking Game removes it, so the next cool stops it again.
        assertEquals(Arrays.asList("com.chat.two"), pick(main, reopened, 1));
        cool(main, "com.game.one", "com.other.three", "com.chat.two");
        assertEquals(Arrays.asList("com.game.one", "com.other.three"), Device.KILLED);
    }

    /** Taps these rows of the white list started by this intent, confirms and hands the result back. */
    private List<String> pick(MainActivity main, Intent request, int... rows) throws Exception {
        WhiteListActivity screen = Robolectric.buildActivity(WhiteListActivity.class,
                Device.delivered(request)).setup().get();
        // Polls until the list view exists; then the looper is idled so the adapter lays out its
        // rows.
        ListView list = Await.until(() -> (ListView) screen.findViewById(R.id.lv_whitelist));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        // The app itself comes first and the system app last.
        assertEquals(Arrays.asList("CoolMe", "Game", "Chat", "Tool"), names);
        for (int row : rows) {
            list.getChildAt(row).performClick();
        }
        screen.findViewById(R.id.bt_confirm).performClick();
        Await.until(screen::isFinishing);
        // The result intent is parcelled too, as it would be when crossing between activities.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(),
                Device.delivered(shadowOf(screen).getResultIntent()));
        return Device.rows(app, "SELECT wl_package_name FROM es_whitelist");
    }

    private MainActivity guideDone() {
        // Both guide flags set to true mark the guide steps as done.
        app.getSharedPreferences("user_guide", 0).edit().putBoolean("show_guide_cool", true)
                .putBoolean("show_guide_login", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the cool button with these apps running and waits until the talk box gives the result. */
    private void cool(MainActivity main, String... running) throws Exception {
        Device.running(app, running);
        main.findViewById(R.id.iv_cooldown).performClick();
        Device.runCool(app);
        // There are two waits: first until the progress text appears, then idling 100 ms at a time
        // until it hides, which marks the result as shown.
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
        // Flags 0 make a user app; FLAG_SYSTEM marks a system app.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
