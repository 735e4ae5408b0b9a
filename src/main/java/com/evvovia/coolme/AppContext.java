/*
 * Holds the process-wide application object. On every process start it starts TemperatureService,
 * stores a first reminder time when no install time has been saved yet, and then arms the reminder
 * notification.
 */
package com.evvovia.coolme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.service.TemperatureService;
import com.evvovia.coolme.utils.SPHelper;

/**
 * The application object. getInstance() is usable from attachBaseContext on, so classes that
 * read it in static initialisers (HttpEngine, Requestor, ProcessUtil) may load at any later time.
 */
public class AppContext extends Application {

    /**
     * Assigned once in attachBaseContext and never cleared, so callers after that point never get
     * null.
     */
    private static AppContext sInstance;

    public static AppContext getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start; startService on a service that is already running only
        // delivers this intent to it again.
        startService(new Intent(this, TemperatureService.class));
        if (SPHelper.getLong(this, Configures.KEY_INSTALL_TIME, 0) == 0) {
            // A fresh install's first reminder is due two days on, as after a cool.
            AppNotificationHelper.getInstance().setNotificationTime();
        }
        // Arms the two-day reminder check, or posts the reminder when it is due.
        AppNotificationHelper.getInstance().showPromptToRunNotification();
    }
}
