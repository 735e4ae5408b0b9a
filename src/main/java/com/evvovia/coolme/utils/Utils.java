/*
 * Static helpers that reach the app through AppContext.getInstance, so the toast and network
 * helpers only work once the application has attached its base context.
 */
package com.evvovia.coolme.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.evvovia.coolme.AppContext;

import java.util.Locale;

public class Utils {

    public static boolean isEmail(String email) {
        // Null or empty input is rejected before matching. The platform pattern checks only the
        // shape of the address.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Short toast through the application context, so it outlives the calling activity.
     */
    public static void toast(String message) {
        // Must be called on a thread with a Looper, normally the main thread, as Toast requires.
        Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the default locale is written right to left (Arabic, Hebrew, ...).
     */
    public static boolean needRotateUI() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLanguageZh() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
