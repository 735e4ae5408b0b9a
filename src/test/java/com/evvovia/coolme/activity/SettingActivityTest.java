/*
 * Checks the settings screen and the screens it opens: the temperature-unit dialog and where the
 * unit shows, the notification switch, about, feedback, the rating dialog and the desktop shortcut
 * request. Each test builds its activities with Robolectric, taps views directly and reads started
 * intents, toasts, dialogs and broadcasts from shadows rather than running them. Device helpers
 * turn notifications on, start the temperature service, report readings and query posted
 * notifications, and the service's work is waited for rather than assumed done. Main-looper posts
 * run only when idle is called.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Context for the preference reads and for the shadows that record broadcasts and resolve
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // AppNotificationHelper holds itself weakly and keeps its on/off flag in preferences it takes
    // when created, maybe under an earlier test's application: holding it keeps one flag per test
    // for Device.notificationsOn and the switch.
    private final AppNotificationHelper notifications = AppNotificationHelper.getInstance();

    @Test
    public void choosingFahrenheitShowsItInSettingsHomeAndTheNotification() throws Exception {
        // Notifications are switched on before the service starts and the first reading comes in.
        Device.notificationsOn(app);
        Device.startService();
        Device.report(366);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView unit = (TextView) settings.findViewById(R.id.setting_temperature_system_txtv);
        assertEquals("°C", unit.getText().toString());

        Dialog dialog = openUnitDialog(settings);
        // Choosing Fahrenheit closes the dialog, stores 2 and relabels the setting at once.
        dialog.findViewById(R.id.temperature_setting_units_f_layout).performClick();
        // The dialog's dismissal and the label update are posted to the main looper, so it is
        // idled before they are checked.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, storedUnit());
        assertEquals("°F", unit.getText().toString());
        // The ongoing notification is redrawn by the service, so its text is waited for; 366
        // appears as 98.0°F.
        Await.until(() -> Device.shade(R.id.notifi_app_temperature_txtv, "98.0°F"));
        // A home screen created afterwards reads the stored unit, so the same reading shows there
        // in Fahrenheit too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("98.0°F", ((TextView) main.findViewById(R.id.temperature)).getText().toString());

        dialog = openUnitDialog(settings);
        // Reopening shows the stored unit already checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.temperature_setting_f_radioBtn)).isChecked());
        // Tapping the already checked unit closes the dialog and leaves the stored value at 2.
        dialog.findViewById(R.id.temperature_setting_f_radioBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, storedUnit());
        assertEquals("°F", unit.getText().toString());
    }

    private static Dialog openUnitDialog(SettingActivity settings) {
        settings.findViewById(R.id.setting_temperature_layout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private int storedUnit() {
        // The preferences file and the key share one name; 0 comes back when nothing is stored.
        return app.getSharedPreferences("Temperature_Setting", Context.MODE_PRIVATE).getInt("Temperature_Setting", 0);
    }

    @Test
    public void notificationSwitchCancelsAndPostsTheOngoingNotification() throws Exception {
        Device.notificationsOn(app);
        Device.startService();
        Device.report(300);
        Await.until(() -> Device.shade(R.id.notifi_app_temperature_txtv, "30.0°C"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch toggle = (Switch) settings.findViewById(R.id.setting_switch_notification_switch);
        View preview = settings.findViewById(R.id.setting_notification_main_preview_imgv);
        // The switch starts on and the preview visible because notificationsOn ran first.
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, preview.getVisibility());

        toggle.performClick();
        // Turning the switch off cancels the ongoing notification at once, with no wait.
        assertNull(Device.posted(0));
        assertEquals(View.GONE, preview.getVisibility());
        // A reading above 35 ends with the over-heat prompt (id 2), so once it shows the reading is through.
        Device.report(360);
        Await.until(() -> Device.posted(2));
        // The reading that followed posted no new ongoing notification.
        assertNull(Device.posted(0));

        toggle.performClick();
        // Turning it back on shows the preview and reposts the ongoing notification with the
        // latest reading, 36.0°C.
        assertEquals(View.VISIBLE, preview.getVisibility());
        Await.until(() -> Device.shade(R.id.notifi_app_temperature_txtv, "36.0°C"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAddressInABrowser() {
        // open checks which activity the row started and builds that activity from the same
        // intent.
        Activity about = open(R.id.setting_item_about_txtv, AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());

        // Robolectric starts any intent; checking them makes a start fail like on a phone with no browser.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.about_url).performClick();
        // The failed start is caught and reported with a toast, and no activity is recorded.
        assertEquals("No browser found to open the page.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coolme.example"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver is registered for this exact intent, so the page link now resolves and
        // starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        about.findViewById(R.id.about_url).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent is a view action carrying the same address that was registered.
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void feedbackTakesTheQuestionTypeAndMailsTheReport() {
        // open returns Activity, hence the cast.
        FeedbackActivity feedback = (FeedbackActivity) open(R.id.setting_item_feedback_txtv, FeedbackActivity.class);
        TextView question = (TextView) feedback.findViewById(R.id.feedback_question);
        question.performClick();
        Intent ask = shadowOf(feedback).getNextStartedActivity();
        assertEquals(FeedbackQuestionActivity.class.getName(), ask.getComponent().getClassName());
        FeedbackQuestionActivity types = Robolectric.buildActivity(FeedbackQuestionActivity.class, ask).setup().get();
        ListView list = (ListView) types.findViewById(R.id.lv_feedback_question);
        // Position 1 is the question type read back as "Suggestion" below; picking it finishes the
        // list screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(types.isFinishing());
        // The list screen's result is delivered to feedback under the same intent that started it.
        shadowOf(feedback).receiveResult(ask, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("Suggestion", question.getText().toString());

        // With no text typed, sending only shows the toast and starts nothing.
        send(feedback);
        assertEquals("Please write your feedback first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.feedback_input_text)).setText("Too hot");
        send(feedback);
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@coolme.example", mail.getDataString());
        assertEquals("CoolMe feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body lists the type, the typed text, the device model, the Android release and
        // the app's name, version and build, one field per line.
        assertEquals("feedbackType:Suggestion\ncontent:Too hot\ndevice:" + Build.MODEL + "\nandroid:"
                + Build.VERSION.RELEASE + "\nname:CoolMe\nversion:1.0\nbuild:1", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The action bar's send item, as the system hands it to the activity. */
    private static void send(FeedbackActivity feedback) {
        // An empty RoboMenu is filled by the activity's own onCreateOptionsMenu, and item 0 is
        // taken as the send item.
        RoboMenu menu = new RoboMenu(feedback);
        feedback.onCreateOptionsMenu(menu);
        feedback.onOptionsItemSelected(menu.getItem(0));
    }

    @Test
    public void ratingTipFollowsTheStarsAndConfirmGoesToFeedbackOrTheStore() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_item_review_txtv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tip = (TextView) dialog.findViewById(R.id.rating_bar_tip);
        View stars = dialog.findViewById(R.id.rating_bar);
        press(stars, KeyEvent.KEYCODE_DPAD_RIGHT, 8); // half a star each: 4 stars
        assertEquals("Thank you! Please rate us on Google Play.", tip.getText().toString());
        // One step back leaves 3.5 stars, and the tip switches to the feedback prompt.
        press(stars, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals("Tell us what we can do better.", tip.getText().toString());
        // Confirming below 4 stars closes the dialog and opens FeedbackActivity.
        dialog.findViewById(R.id.confirm_rate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The app reads the wall clock, which Robolectric leaves as it is: the stored install time
        // is moved back instead.
        SPHelper.putLong(app, "install_time", System.currentTimeMillis() - 2 * 86400000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything posted within the next 10 seconds of looper time, so the rating dialog
        // the home screen posts has shown.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        press(dialog.findViewById(R.id.rating_bar), KeyEvent.KEYCODE_DPAD_RIGHT, 8);
        dialog.findViewById(R.id.confirm_rate).performClick();
        // At 4 stars confirming from home starts a view intent for the app's store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvovia.coolme", store.getDataString());
    }

    private static void press(View view, int key, int times) {
        for (int i = 0; i < times; i++) {
            // Each press is a down and an up event, so the rating bar takes one step per press.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /**
     * Fails fast if the tapped row starts a different activity than expected.
     */
    private static Activity open(int row, Class<? extends Activity> expected) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(row).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    private static void idle() {
        // Runs main-looper tasks already due without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void desktopShortcutAsksTheLauncherForTheCoolShortcut() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_switch_cooling_btn).performClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shortcut request is the latest broadcast sent by the tap.
        Intent request = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        assertEquals("Cool", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is named by resource, and it must be the cooling drawable.
        assertEquals(app.getResources().getResourceName(R.drawable.cooling), icon.resourceName);
        Intent opens = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens ShortcutCleanActivity.
        assertEquals(ShortcutCleanActivity.class.getName(), opens.getComponent().getClassName());
    }
}
