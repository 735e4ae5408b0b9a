/*
 * Checks the notifications AppNotificationHelper builds, as they look in the shade. It covers the
 * ongoing notification's action text while a cool runs, and its temperature text, thermometer and
 * icon for each unit system and reading. It also covers the wait status and where each
 * notification's tap leads. Device.shade and Device.posted are polled through Await.until rather
 * than read once. As used here, id 0 is the ongoing notification, 1 the run reminder and 99 the
 * after-cool notice.
 */
package com.evvovia.coolme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.MainActivity;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.service.ExecutorService;
import com.evvovia.coolme.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void coolFromTheNotificationShowsProcessingWhileItRuns() throws Exception {
        Device.notificationsOn(app);
        String action = app.getString(R.string.notification_app_action);
        // The shade view returned by the wait is the one whose action button is clicked to start a
        // cool.
        View shade = Await.until(() -> Device.shade(R.id.notifi_app_action_txtv, action));
        Device.running(app, "com.game.one");
        shade.findViewById(R.id.notifi_app_action_txtv).performClick();
        Device.runCool(app);

        View cooling = Await.until(() -> Device.shade(R.id.notifi_app_action_txtv, app.getString(R.string.notification_app_processing)));
        // A tap while processing must not start a second cool. The loop drains every service start
        // recorded so far and fails on any that is ExecutorService.
        cooling.findViewById(R.id.notifi_app_action_txtv).performClick(); // starts no second cool
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(ExecutorService.class.getName(), started.getComponent().getClassName());
        }
        // The after-cool notice (id 99) marks the end of the run, after which the action text must
        // come back.
        Await.until(() -> Device.posted(99));
        Await.until(() -> Device.shade(R.id.notifi_app_action_txtv, action));
        assertEquals(Arrays.asList("com.game.one"), Device.KILLED);
    }

    @Test
    public void unitThermometerAndIconFollowTheSettingAnd28And35() throws Exception {
        Device.notificationsOn(app);
        int cool = R.drawable.notifi_thermometer_cool;
        int hot = R.drawable.notifi_thermometer_hot;
        int low = R.drawable.notification_low_icon;
        int middle = R.drawable.notification_middle_icon;
        int high = R.drawable.notification_high_icon;
        // unit system, reading in °C, text shown, thermometer, icon
        Object[][] cases = {
                {1, 28f, "28.0°C", cool, low}, {1, 28.1f, "28.1°C", cool, middle},
                {1, 35f, "35.0°C", cool, high}, {1, 35.1f, "35.1°C", hot, high},
                {2, 28f, "82.0°F", cool, low}, {2, 30f, "86.0°F", cool, middle},
                {2, 35f, "95.0°F", cool, high}, {2, 36f, "97.0°F", hot, high}};
        // Icon and thermometer go by the Celsius reading whatever the unit. Up to 28 gives the low
        // icon, above 28 up to 35 the middle one, and above 35 the high one; only above 35 is the
        // thermometer hot. So 28°C shows 82.0°F yet keeps the low icon.
        for (Object[] c : cases) {
            // Fahrenheit text is a whole degree followed by .0: 28°C is 82.4°F, shown as 82.0, and
            // 36°C is 96.8°F, shown as 97.0.
            TemperatureSettingHelper.saveTemperatureSys(app, (Integer) c[0]);
            BatteryInfo info = new BatteryInfo();
            info.temperature = (Float) c[1];
            AppNotificationHelper.getInstance().updateMainNotificationOngoing(app, info);
            // Each case waits for its own expected text, so the shade left by the previous case
            // cannot pass the drawable checks.
            View shade = Await.until(() -> Device.shade(R.id.notifi_app_temperature_txtv, (String) c[2]));
            assertEquals(c[2] + " thermometer", c[3], Device.drawable(shade, R.id.notifi_app_temperature_imgv));
            assertEquals(c[2] + " icon", c[4], Device.drawable(shade, R.id.iv_notify_icon));
        }
    }

    @Test
    public void waitStatusShowsProcessing() throws Exception {
        Device.notificationsOn(app);
        AppNotificationHelper helper = AppNotificationHelper.getInstance();
        // The wait status shows the processing text. Reposting with the default STATUS_FREEDOM
        // params puts the action text back.
        helper.updateMainNotificationOngoingForWaitStatus(app, 0);
        Await.until(() -> Device.shade(R.id.notifi_app_action_txtv, app.getString(R.string.notification_app_processing)));
        helper.updateMainNotificationOngoing(app, AppNotificationHelper.Params.getDefault(AppNotificationHelper.Params.STATUS_FREEDOM));
        Await.until(() -> Device.shade(R.id.notifi_app_action_txtv, app.getString(R.string.notification_app_action)));
    }

    @Test
    public void eachNotificationStillOpensTheAppAfterTheOthersArePosted() throws Exception {
        Device.notificationsOn(app);
        // Keeping the first ongoing Notification object lets the repost below be told apart by
        // identity.
        Notification first = Await.until(() -> Device.posted(0));
        SharedPreferenceHelper.getInstance().savePromptToRunNotificationTime(0); // the reminder is due
        AppNotificationHelper.getInstance().showPromptToRunNotification();
        Notification prompt = Await.until(() -> Device.posted(1));
        AppNotificationHelper.getInstance().updateMainNotificationOngoing(app);
        // The repost is seen once posted(0) returns a different object than the one kept.
        Notification main = Await.until(() -> Device.posted(0) != first ? Device.posted(0) : null);
        AppNotificationHelper.getInstance().showAfterCoolNotify(app, 1.5f);

        // Every content intent is sent only after all three notifications are posted, so an intent
        // replaced by a later post would open with the wrong KEY_FROM. The reminder must carry 1
        // and the others 0, and 0 is also what comes back when the extra is absent.
        for (Notification n : new Notification[] {prompt, main, Device.posted(99)}) {
            n.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(n == prompt ? 1 : 0, opened.getIntExtra(AppNotificationHelper.KEY_FROM, 0));
        }
    }
}
