package com.dalvavik.imood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.Notification;

import java.util.TimeZone;

public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // update notifications
        IMoodDataManager dataManager = IMoodDataManager.getInstance(context);
        // After the clock or time zone changes, every stored notification is re-registered, the
        // same as after boot. The stored times are read in the time zone now in force.
        Notification.dateFormat.setTimeZone(TimeZone.getDefault());
        for(Notification notification : dataManager.getNotifications()) {
            dataManager.updateNotification(notification, true);
        }
    }
}
