/*
 * On any broadcast it receives, re-registers every stored notification by passing each one to
 * updateNotification with true. This is the same path TimeChangeReceiver uses.
 */
package com.dalvavik.imood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.Notification;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // update notifications
        IMoodDataManager dataManager = IMoodDataManager.getInstance(context);
        for(Notification notification : dataManager.getNotifications()) {
            dataManager.updateNotification(notification, true);
        }
    }
}
