/*
 * Handles a reminder broadcast whose data URI ends in a numeric notification id. It looks up that
 * stored notification, posts a system notification under the same id with the stored sound, then
 * passes the notification to updateNotification with false. A wake lock is held throughout and
 * released in the finally block, including on the early return or a failed parse.
 */
package com.dalvavik.imood;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.Notification;
import com.dalvavik.imood.utils.WakeLocker;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // wake locker
        try {
            WakeLocker.acquire(context);
            Uri data = intent.getData();
            // An intent without data posts nothing, but the finally block still releases the wake
            // lock.
            if(data == null) {
                return;
            }
            // create the notification
            String sId = data.getLastPathSegment();
            // A URI ending in "/12" gives id 12. The same id is used for the lookup and for
            // notify, so a repeat post for id 12 replaces the one already shown.
            int notificationId = Integer.parseInt(sId);
            Notification notification = IMoodDataManager.getInstance(context).getNotification(notificationId);
            createNotification(context, notificationId, notification.getSound());

            // update the notification
            IMoodDataManager.getInstance(context).updateNotification(notification, false);
        } finally {
            WakeLocker.release();
        }
    }

    private void createNotification(Context context, int notificationId, String sound) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String reminderText = IMoodDataManager.getInstance(context).getReminderText();
        String title = context.getString(R.string.notification_title);
        Intent launchAppIntent = new Intent(context, AppLauncher.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setTicker(reminderText)
                .setContentText(reminderText)
                .setContentIntent(PendingIntent.getActivity(context, -1, launchAppIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // With no stored sound, only the default vibration is set.
        if(sound != null) {
            builder.setSound(Uri.parse(sound));
        }
        notificationManager.notify(notificationId, builder.build());
    }
}
