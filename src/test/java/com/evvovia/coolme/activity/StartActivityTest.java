package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.model.BatteryInfo;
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
        // The reading a fresh process starts with (the manager outlives earlier tests).
        BatterInfoManager.getDefault().setLastBatteryInfo(new BatteryInfo(25.5f, "Li-ion", 4f, 80, 100, 0, true, 0, 0, 0));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(SPHelper.getLong(start, "install_time", 0) > 0);

        final NotificationManager nm = (NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = Await.until(() -> shadowOf(nm).getNotification(0));
        TextView temperature = ongoing.contentView.apply(start.getApplicationContext(), null)
                .findViewById(R.id.notifi_app_temperature_txtv);
        assertEquals("25.5" + start.getString(R.string.temperature_centigrade_unit), temperature.getText().toString());

        ShadowActivity shadow = shadowOf(start);
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
