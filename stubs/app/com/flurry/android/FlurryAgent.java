/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent. The versions of the SDK still served
 * (12.x, 13.x) no longer have onStartSession(Context, String) and onEndSession(Context), which
 * BaseActivity calls. This stand-in sends nothing anywhere: it only keeps the key it was given
 * and how many sessions are open.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static String sApiKey;
    private static int sOpenSessions;

    private FlurryAgent() {

    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }
}
