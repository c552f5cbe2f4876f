/*
 * Posts the Notification carried in the received intent, first registering a high-importance
 * channel and using the intent's id extra as the notification id.
 */
package uk.co.telrovo.examcountdown;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    public static String notificationIdExtra = "notification-id";
    public static String notificationExtra = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(notificationExtra);

        int NOTIFICATION_CHANNEL_ID = 10001;  //channel info.
        String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";

        // Creating a channel whose id already exists doesn't make a second one, so every broadcast
        // can repeat this step.
        NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_CHANNEL_ID), NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // With no id extra the id falls back to 0, so such notifications replace one another.
        mNotificationManager.notify(intent.getIntExtra(notificationIdExtra, 0), notification);
    }

}
