/*
 * Drives the splash screen's first and second launches. The first launch stores an install time
 * and posts the ongoing notification once the started service has a battery reading. It opens the
 * home screen after two seconds. A later launch, with the install time already stored, opens home
 * at once.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchPostsTheNotificationAndOpensHomeAfterTwoSeconds() throws Exception {
        Device.startService();
        Device.report(255); // the last reading is kept process-wide, so each test sets its own
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(SPHelper.getLong(start, "install_time", 0) > 0);

        // Device.report(255) shows as 25.5°C, so the reading is passed in tenths of a degree.
        Await.until(() -> Device.shade(R.id.notifi_app_temperature_txtv, "25.5°C"));

        ShadowActivity shadow = shadowOf(start);
        // At 1900 ms nothing has started and the splash is still up. The next 100 ms reach the
        // 2000 ms mark, when home starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // No idling is needed here: with the install time from the first launch now stored, home
        // is started during setup.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
