/*
 * Runs the app's start path without making assertions. It resolves the launcher activity from this
 * package's manifest, starts it, and lets two seconds of main-looper time pass. It then starts
 * whatever activity the first one queued and prints that screen's temperature text and which guide
 * views are visible. Each activity is built through Robolectric's full setup from the intent that
 * led to it.
 */
package com.evvovia.coolme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): launches the app the way its host does, the manifest's
 * launcher activity under the manifest's application, follows it to the screen it opens and
 * prints what that screen shows. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // Only the resolved class name is used, which makes the intent explicit so start() can
        // load that class.
        intent.setClassName(app, launcher.activityInfo.name);
        System.out.println("application: " + app.getClass().getName());
        Activity activity = start(intent);
        // The next started activity is read only after this wait, so delayed posts of the first
        // screen have had two seconds to start it.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(activity.getClass().getSimpleName() + " finished: " + activity.isFinishing());
        activity = start(next);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("temperature: " + text(activity, R.id.temperature));
        System.out.println("guide shown: " + shown(activity, R.id.guide)
                + ", cool step: " + shown(activity, R.id.guide_cool)
                + ", login step: " + shown(activity, R.id.guide_login));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent; asSubclass throws ClassCastException if that class
        // is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // the views are read.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("started " + cls.getSimpleName());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
