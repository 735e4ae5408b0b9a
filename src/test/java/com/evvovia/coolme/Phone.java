package com.evvovia.coolme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.evvovia.coolme.service.TemperatureService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's side: creates the TemperatureService that AppContext asked to start, sends it
 * ACTION_BATTERY_CHANGED broadcasts and reads the posted notifications.
 */
public final class Phone {

    private Phone() {
    }

    public static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        if (!TemperatureService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("AppContext started " + started);
        }
        Robolectric.buildService(TemperatureService.class, started).create().startCommand(0, 1);
    }

    /** The posted notification with this id, or null. */
    public static Notification posted(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The temperature text of the ongoing notification (id 0), or null while none is posted. */
    public static String ongoingTemperature() {
        Notification ongoing = posted(0);
        return ongoing == null ? null : ((TextView) ongoing.contentView.apply(RuntimeEnvironment.getApplication(), null)
                .findViewById(R.id.notifi_app_temperature_txtv)).getText().toString();
    }

    /** A reading in tenths of a degree Celsius; level 45 of 50, 4200 mV, Li-poly, overheat. */
    public static void report(int tenths) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly")
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        shadowOf(Looper.getMainLooper()).idle(); // delivers it
    }
}
