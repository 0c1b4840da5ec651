/*
 * Fired by the daily reminder alarm; has MiServer look up due reminders and post them.
 */
package com.gallalor.reeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiAlarmNotifReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MiServer.findReminder(context);
    }
}
