/*
 * Shadows the ActivityManager and gathers static helpers that play the system's side in the tests.
 * The helpers feed the running-process list, hand queued service starts to Robolectric's service
 * controller, broadcast sticky battery readings, and read back notifications, parcelled intents
 * and database rows. The shadow and running() share the static KILLED list: running() clears it,
 * and each killBackgroundProcesses call appends a package and raises availMem. A test therefore
 * calls running() before each cool run and reads KILLED after it. startService and runCool only
 * consume starts the app has already queued, so they must follow the app's request.
 */
package com.evvovia.coolme;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.service.ExecutorService;
import com.evvovia.coolme.service.TemperatureService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone as the tests set it up and read it (registered for all tests in robolectric.properties):
 * the system's side of starting services and sending battery broadcasts, and what it shows.
 * Robolectric 4.18.1's ActivityManager gives no memory back when a background process is killed
 * (availMem stays as set), keeps only the last killed package, and has no per-process memory
 * figure: getProcessMemoryInfo asks a null service and gets null, so the white list screen's
 * AppUtil.getAppInfos would fail on any running package. This stand-in gives 100 MB back per
 * killed package, keeps every killed package and answers empty (zero) per-process figures.
 */
@Implements(ActivityManager.class)
public class Device extends ShadowActivityManager {

    /**
     * Holds the packages killed since the last running() call, in kill order. It is static so
     * tests can read it without the shadow instance, and it outlives each test, which is why
     * running() clears it.
     */
    public static final List<String> KILLED = new ArrayList<>();

    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        KILLED.add(packageName);
        // Reads the shadow's current memory figure, adds 100 MB (100 << 20 = 104857600 bytes) and
        // stores it back. Two kills therefore raise availMem by 200 MB on top of whatever the test
        // or earlier kills left.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        getMemoryInfo(memory);
        memory.availMem += 100L << 20;
        setMemoryInfo(memory);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // Gives one entry with all figures zero, however many pids are asked for, so the result is
        // never null.
        return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
    }

    /** The app's own process and one process per package given are running. */
    public static void running(Context context, String... packages) {
        // The app's own process always comes first, then the given packages in argument order.
        List<RunningAppProcessInfo> list = new ArrayList<>();
        list.add(process(context.getPackageName()));
        for (String name : packages) {
            list.add(process(name));
        }
        // The shadow hands out this very list (a device gives a fresh one per call) and AppUtil
        // removes the protected processes from it: set it before each run.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
        // KILLED is cleared here and not on each kill, so afterwards it lists exactly the kills of
        // the run started after this call.
        KILLED.clear();
    }

    private static RunningAppProcessInfo process(String name) {
        // The pid is 1000 plus the name's length, so names of equal length share a pid:
        // "com.game.one" and "com.chat.two" both get 1012.
        return new RunningAppProcessInfo(name, 1000 + name.length(), new String[] {name});
    }

    /** Starts the TemperatureService AppContext asked for, as the system does. */
    public static void startService() {
        // Takes the next queued start from the application's shadow, so a later call sees the
        // start after this one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Any other service queued first fails the test instead of being run.
        if (!TemperatureService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("AppContext started " + started);
        }
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1, as for a first delivery.
        Robolectric.buildService(TemperatureService.class, started).create().startCommand(0, 1);
    }

    /** A battery reading in tenths of a degree Celsius; level 45 of 50, 4200 mV, Li-poly, overheat. */
    public static void report(int tenths) {
        // Sent as sticky, so a receiver registered afterwards still receives this latest reading;
        // level 45 of scale 50 is 90 %.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly")
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        shadowOf(Looper.getMainLooper()).idle(); // delivers it
    }

    /** Delivers the cooling run the app last asked for, as the system starts the service. */
    public static void runCool(Application app) {
        // A phone's TemperatureService has stored a battery level and scale long before: the run
        // leaves a process-wide reading built from them, which the profile screen divides by.
        SharedPreferences sp = app.getSharedPreferences("coolme_sp", 0);
        // Seeded only when no scale is stored, so a level and scale written earlier in the test
        // are kept.
        if (!sp.contains("battery_scale")) {
            sp.edit().putInt("battery_level", 45).putInt("battery_scale", 50).commit();
        }
        Intent intent;
        // Skips queued starts of other services, such as a TemperatureService start, until it
        // reaches the ExecutorService start.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ExecutorService.class.getName()));
        Robolectric.buildService(ExecutorService.class, intent).create().startCommand(0, 1);
    }

    /** What the first launch does: the ongoing notification is switched on. */
    public static void notificationsOn(Application app) {
        AppNotificationHelper.getInstance().enableAppNotification(app);
        // The helper is held weakly and may still hold an earlier test's preferences: set ours too.
        app.getSharedPreferences("app_notification", 0).edit().putBoolean("isShowNotification", true).commit();
    }

    /** The posted notification with this id, or null. */
    public static Notification posted(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The ongoing notification as the shade shows it, once its view {@code id} reads {@code text}. */
    public static View shade(int id, String text) {
        // Id 0 is the ongoing notification. The result is null both when nothing is posted and
        // when the text differs, so callers can poll with it until the text matches.
        Notification n = posted(0);
        // Inflates the RemoteViews against the application with no parent, the way the shade
        // renders them.
        View view = n == null ? null : n.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return view != null && text.equals(((TextView) view.findViewById(id)).getText().toString()) ? view : null;
    }

    /** The drawable resource an image view of a notification shows. */
    public static int drawable(View view, int id) {
        // Answers with the resource id Robolectric recorded when the drawable was created from a
        // resource.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The intent as another activity gets it: the system carries it through a Parcel. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads back exactly what writeToParcel wrote.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** The rows of the app's database, each row's columns joined by '|'. */
    public static List<String> rows(Context context, String sql) {
        List<String> rows = new ArrayList<>();
        File file = context.getDatabasePath("ease_us_coolphone.db");
        // A missing file means the app has not created the database yet. In that case the result
        // is empty, because opening with flags 0 would not create the file.
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // The columns of each row are read as strings and joined in query order, for example
            // "2024_05_01|1|1.4" for day, count and degree.
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append('|').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }
}
