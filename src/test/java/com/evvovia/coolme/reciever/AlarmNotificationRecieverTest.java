/*
 * Checks the run-reminder schedule at app start and in the alarm receiver. Each check either posts
 * the reminder (id 1) when it is due and moves the stored time 48 hours on, or leaves it and sets
 * an RTC_WAKEUP alarm ten minutes out. app.onCreate() is called by hand to replay a process start,
 * and the results are read from ShadowAlarmManager and the stored reminder time. Expected times
 * are bracketed by clock reads before and after each call, because the code reads the clock itself
 * in between.
 */
package com.evvovia.coolme.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.SPHelper;
import com.evvovia.coolme.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationRecieverTest {

    /**
     * In milliseconds, typed as long so that products such as 48 * 60 * MINUTE use long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(am);
    /** The stored reminder time, read through the app's helper (it keeps the first app's preferences). */
    private final SharedPreferenceHelper sp = SharedPreferenceHelper.getInstance();

    @Test
    public void freshInstallsFirstStartPostsNoReminderAndChecksInTenMinutes() throws Exception {
        // A helper built on this app's preferences, which hold nothing yet: a fresh install.
        Field instance = SharedPreferenceHelper.class.getDeclaredField("sSP_HELPER");
        instance.setAccessible(true);
        // sSP_HELPER is static and outlives each test's Application, so it is cleared before
        // onCreate builds it again.
        instance.set(null, null);
        long start = System.currentTimeMillis();
        app.onCreate();
        assertBetween(start + 10 * MINUTE, alarms.getNextScheduledAlarm().triggerAtTime, System.currentTimeMillis() + 10 * MINUTE);
        long next = SharedPreferenceHelper.getInstance().getPromptToRunNotificationTime();
        // With no stored time, the first start sets the reminder 48 h ahead instead of posting it.
        assertBetween(start + 48 * 60 * MINUTE, next, System.currentTimeMillis() + 48 * 60 * MINUTE);
        // Idling first lets any posting queued on the main thread run before id 1 is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.posted(1));
    }

    @Test
    public void reminderWaitsInTenMinuteStepsThenPostsAndMovesTwoDaysOn() throws Exception {
        // The start (AppContext) has checked once already; let that settle, then start clean.
        Await.until(() -> sp.getPromptToRunNotificationTime() > System.currentTimeMillis() + 10 * MINUTE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears what that start posted, so posted(1) below can only see what this test causes.
        nm.cancelAll();

        sp.savePromptToRunNotificationTime(System.currentTimeMillis() + 30 * MINUTE);
        long start = System.currentTimeMillis();
        // Stores an install time, which the fresh-install test leaves absent.
        SPHelper.putLong(app, "install_time", start);
        app.onCreate(); // a process start with the reminder 30 min ahead: check again in 10 min
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertBetween(start + 10 * MINUTE, alarm.triggerAtTime, System.currentTimeMillis() + 10 * MINUTE);
        assertNull(Device.posted(1));

        // The alarm fires with the reminder 5 min ahead: it is due.
        sp.savePromptToRunNotificationTime(System.currentTimeMillis() + 5 * MINUTE);
        long due = System.currentTimeMillis();
        // Sending the scheduled PendingIntent runs the receiver just as the alarm firing would.
        alarm.operation.send();
        Notification prompt = Await.until(() -> Device.posted(1));
        assertEquals(R.layout.notification_prompt_run, prompt.contentView.getLayoutId());
        // Waits past the 5-minute value just saved: only a time more than 10 min after due can be
        // the moved one.
        long next = Await.until(() -> sp.getPromptToRunNotificationTime() > due + 10 * MINUTE
                ? sp.getPromptToRunNotificationTime() : null);
        assertBetween(due + 48 * 60 * MINUTE, next, System.currentTimeMillis() + 48 * 60 * MINUTE);

        // The alarm fires again with the reminder 48 h ahead: check again in 10 min.
        am.cancel(alarm.operation);
        // The old alarm was cancelled, so getNextScheduledAlarm below can only return the one this
        // send schedules.
        long later = System.currentTimeMillis();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertBetween(later + 10 * MINUTE, alarms.getNextScheduledAlarm().triggerAtTime, System.currentTimeMillis() + 10 * MINUTE);
    }

    /**
     * Inclusive at both ends. The failure message shows all three values.
     */
    private static void assertBetween(long low, long value, long high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }
}
