/*
 * Shows the prompt-to-run notification whenever this receiver gets a broadcast, and ignores the
 * intent's action and extras.
 */
package com.evvovia.coolme.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvovia.coolme.common.AppNotificationHelper;

public class AlarmNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppNotificationHelper.getInstance().showPromptToRunNotification();
    }
}
