/*
 * Builds the INSTALL_SHORTCUT broadcast for the cleaning shortcut. It wraps a launch intent for
 * ShortcutCleanActivity with the shortcut name, the cooling drawable as the icon resource and the
 * duplicate flag, then sends it to whatever launcher listens.
 */
package com.evvovia.coolme.common;

import android.content.Context;
import android.content.Intent;

import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.ShortcutCleanActivity;

/**
 * Asks the launcher for home-screen shortcuts through its INSTALL_SHORTCUT broadcast. Launchers
 * that do not take the broadcast ignore it.
 */
public class ShortcutHelper {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Extra the launcher reads to decide whether a second shortcut with the same name may be
     * added.
     */
    private static final String EXTRA_DUPLICATE = "duplicate";

    private static final String SHORTCUT_CLEAN_NAME = "Cool";

    private final Context mContext;

    public ShortcutHelper(Context context) {
        mContext = context;
    }

    /**
     * Requests a shortcut that opens ShortcutCleanActivity; the launcher passes the icon's bounds
     * to it as the intent's source bounds.
     */
    public void createShorcutClean(boolean duplicate) {
        Intent target = new Intent(mContext, ShortcutCleanActivity.class);
        target.setAction(Intent.ACTION_MAIN);

        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, SHORTCUT_CLEAN_NAME);
        // An icon resource, rather than a bitmap, keeps the broadcast small and lets the launcher
        // load the drawable from this package.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(mContext, R.drawable.cooling));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        // false asks the launcher not to add a second shortcut with the same name; true allows
        // one.
        shortcut.putExtra(EXTRA_DUPLICATE, duplicate);
        // Nothing comes back to report whether a shortcut was actually created.
        mContext.sendBroadcast(shortcut);
    }
}
