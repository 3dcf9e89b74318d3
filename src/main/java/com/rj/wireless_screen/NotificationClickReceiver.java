/*
 * Turns notification action broadcasts into a launch of RecordActivity, and for the "finish_type"
 * action also cancels the notification posted with id 4.
 */
package com.rj.wireless_screen;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("entry_type")) {
            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName(context, RecordActivity.class));
            // A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start one from here.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(mIntent);
        }

        if (action.equals("finish_type")) {
            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName(context, RecordActivity.class));
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(mIntent);

            // Runs after the activity is started, so the screen opens even though the notification
            // is then removed.
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(4);
        }
    }
}
