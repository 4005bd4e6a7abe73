/*
 * Stand-in for the base class that the Unity engine's notification plug-in gives
 * PSUnityNotificationManager (the plug-in is not served), with only the members that are called.
 * It posts through the system NotificationManager.
 */
package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class UnityNotificationManager {
    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void notify(Context context, int id, Notification notification, Intent intent) {
        getNotificationManager(context).notify(id, notification);
    }
}
