/*
 * Drives the profile screen end to end: it logs a user in, opens the profile from the home icon,
 * seeds today's temperature rows and cooling totals in the database, and checks what the chart
 * draws as readings arrive. CurveView output is captured by drawing it into Drawn, a recording
 * Canvas, instead of reading pixels. The steps must run in order: the first profile is destroyed
 * before rows are inserted, each later check builds on the readings already stored, and logging
 * out last makes the same tap show the connect dialog instead.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.db.DropTemperatureInfo;
import com.evvovia.coolme.db.TemperatureInfo;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.service.TemperatureService;
import com.evvovia.coolme.utils.SPHelper;
import com.evvovia.coolme.widget.curve.CurveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {

    /**
     * Application under test; the DAOs that seed rows and the preferences all take it as their
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileChartsTodayAndShowsTheBattery() throws Exception {
        // Device is a test helper; startService and report are only called here, and the
        // assertions show what each reading becomes.
        Device.startService();
        UserEntity user = new UserEntity();
        user.id = 7;
        user.nick_name = "Ann";
        UserManager.getInstance().saveUserInfo(user);
        // The login flag is waited for rather than asserted at once, so the profile tap below sees
        // a logged-in user.
        Await.until(() -> UserManager.getInstance().isLogined());
        ActivityController<MarketActivity> profile = openProfile(); // nothing stored today yet
        MarketActivity empty = profile.get();
        // Even with no rows the chart view is shown, and the totals read zero times and 0.0°.
        Await.until(() -> chart(empty));
        assertEquals("Cooled 0 times, 0.0° in all", text(empty, R.id.tv_count_info));
        profile.destroy(); // stops it hearing later readings (and cooling runs)

        long now = System.currentTimeMillis();
        String today = MarketActivity.sDATEFORMAT.format(new Date(now));
        float[] readings = {31f, 36f, 33f};
        for (int i = 0; i < readings.length; i++) {
            TemperatureInfo row = new TemperatureInfo();
            row.setDayTime(today);
            // Rows are spaced an hour apart and end an hour before now: i = 0, 1, 2 gives now
            // minus 3, 2 and 1 hours, so all three fall in the past with today's day string.
            row.setRealTime(now - (3 - i) * 3600000L);
            row.setRealTemperature(readings[i]);
            DbUtil.createTemperatureDao(app).insert(row);
        }
        DropTemperatureInfo drop = new DropTemperatureInfo();
        drop.setDay(today);
        drop.setDropCount(2);
        drop.setDropTemerature(3.5f);
        DbUtil.createDropTemperaureDao(app).insert(drop);

        // A fresh profile is opened so it loads the rows just inserted; the destroyed one would
        // not reread them.
        profile = openProfile();
        MarketActivity market = profile.get();
        CurveView chart = Await.until(() -> chart(market));
        // The totals line reads the drop row: count 2 and 3.5 degrees.
        assertEquals("Cooled 2 times, 3.5° in all", text(market, R.id.tv_count_info));
        // Advances the main looper's clock by 100 ms so work posted with a delay up to that long
        // runs before the chart is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Drawn drawn = new Drawn(chart);
        // Three stored rows give a three-point curve.
        assertEquals(3, drawn.points);
        assertEquals(2, drawn.circles);
        // The list holds the colon-free labels in draw order: two value labels, five axis labels
        // and the unit.
        assertEquals(Arrays.asList("31.0°C", "36.0°C", "28", "30", "33", "36", "39", "°C"), drawn.texts);

        Device.report(380); // the service's first reading is saved and handed to the open profile
        // The new reading is added to the open chart without reopening the screen, so the same
        // CurveView grows to four points; 380 shows as 38.0°C and the axis labels widen to fit.
        Await.until(() -> new Drawn(chart).points == 4);
        drawn = new Drawn(chart);
        assertEquals(2, drawn.circles);
        assertEquals(Arrays.asList("31.0°C", "38.0°C", "28", "31", "34", "37", "41", "°C"), drawn.texts);

        // The service starts afresh (as after its process is killed) while a reading sits unseen:
        // the sticky reading it gets at once makes the open profile reread today's rows in full.
        SPHelper.putBoolean(app, "have_new_battery_info", true);
        Robolectric.buildService(TemperatureService.class).create();
        // The chart is looked up afresh each time, since after a full reread the frame may briefly
        // hold no CurveView or a new one; five points means the restarted service's reading was
        // stored and reread with the rest.
        Await.until(() -> chart(market) != null && new Drawn(chart(market)).points == 5);
        drawn = new Drawn(chart(market));
        assertEquals(2, drawn.circles);
        assertEquals(Arrays.asList("31.0°C", "38.0°C", "28", "31", "34", "37", "41", "°C"), drawn.texts);

        ((ViewPager) market.findViewById(R.id.market_pager)).setCurrentItem(1);
        // The second pager page shows battery details.
        assertEquals("90%", text(market, R.id.battery_level));
        assertEquals("50%", text(market, R.id.battery_scale));
        assertEquals("4.2V", text(market, R.id.battery_voltage)); // 4200 mV
        assertEquals("Li-poly", text(market, R.id.battery_technology));
        assertEquals("Overheated", text(market, R.id.battery_health));
        // The tip opens CoolingTipActivity, read from the shadow's started intents rather than
        // launched.
        market.findViewById(R.id.battery_tip).performClick();
        assertEquals(CoolingTipActivity.class.getName(),
                shadowOf(market).getNextStartedActivity().getComponent().getClassName());
        profile.destroy();

        UserManager.getInstance().logOut();
        Await.until(() -> !UserManager.getInstance().isLogined());
        // With nobody logged in the icon starts no activity, so openProfile returns null and the
        // connect dialog is shown.
        assertNull(openProfile());
        Dialog connect = ShadowDialog.getLatestDialog();
        assertTrue(connect.isShowing());
        assertNotNull(connect.findViewById(R.id.connect_with_email_btn));
    }

    /** Taps the home screen's profile icon; returns the screen it opens, or null. */
    private static ActivityController<MarketActivity> openProfile() {
        // A new home screen is built for each call, so each tap reflects the current login state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib_process).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // MarketActivity is built from the very intent MainActivity started, so any extras it set
        // reach the screen; setup runs it through create, start and resume.
        return started == null ? null : Robolectric.buildActivity(MarketActivity.class, started).setup();
    }

    private static CurveView chart(MarketActivity market) {
        // The graph frame's first child is the chart only once it is a CurveView; anything else
        // there gives null, which the waits above retry on.
        View shown = ((ViewGroup) market.findViewById(R.id.fl_graph_content)).getChildAt(0);
        return shown instanceof CurveView ? (CurveView) shown : null;
    }

    private static String text(MarketActivity market, int id) {
        return ((TextView) market.findViewById(id)).getText().toString();
    }

    /** What the chart draws: the curve's points, the bold points and the texts. */
    private static class Drawn extends Canvas {
        /**
         * Point count of the last path drawn, overwritten rather than summed.
         */
        int points;
        int circles;
        final List<String> texts = new ArrayList<>();

        Drawn(CurveView chart) {
            chart.draw(this);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            points = shadowOf(path).getPoints().size();
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles++;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Any text containing a colon is skipped, so the asserted list holds only the
            // colon-free labels.
            if (!text.contains(":")) {
                texts.add(text);
            }
        }
    }
}
