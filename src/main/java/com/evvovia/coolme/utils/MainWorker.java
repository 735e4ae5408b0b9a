/*
 * Wraps one Handler on the main looper. post and postDelay only queue the runnable, so it runs
 * after the current main-thread work, even when called from the main thread.
 */
package com.evvovia.coolme.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from any thread.
 */
public class MainWorker {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void postDelay(long delayMillis, Runnable runnable) {
        sHandler.postDelayed(runnable, delayMillis);
    }
}
