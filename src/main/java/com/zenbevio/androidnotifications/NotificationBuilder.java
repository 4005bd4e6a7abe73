package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import velvinix.Constants;
import velvinix.Util;

/**
 * Builds the text notifications for pushes and for local notifications, on the channel that
 * Util.GetNotificationManager creates. A click opens the given package's launch activity with the
 * click bundle as extras, which the game hands to Track.SendNotificationClickTracking.
 */
public class NotificationBuilder {

    /**
     * The icon is found by name among the package's drawables. A color of -1 keeps the system's.
     */
    public static Notification CreatePushTextNotif(Context context, int requestCode, String title, String text,
                                                   String ticker, String packageName, String smallIconName, Bitmap largeIcon, int color,
                                                   boolean sound, boolean vibrate, boolean autoCancel, Bundle clickBundle) {
        Intent click = context.getPackageManager().getLaunchIntentForPackage(packageName);
        click.putExtras(clickBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(context.getResources().getIdentifier(smallIconName, Constants.DRAWABLE, packageName))
                .setLargeIcon(largeIcon)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent);
        if (color != -1) {
            builder.setColor(color);
        }
        return builder.build();
    }

    /**
     * For a local notification from the engine's plug-in: the title, the text and the icons come
     * from the intent's extras, and all its extras (notifType, notif, gameId) go on to the click.
     */
    public static Notification CreateTextNotif(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String text = extras.getString("text");
        Resources res = context.getResources();
        String largeIconName = extras.getString(Constants.NOTIF_ICON_LARGE, Constants.NOTIF_ICON_LARGE);
        Bitmap largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier(largeIconName, Constants.DRAWABLE, context.getPackageName()));

        // Util.GetNotificationManager, on the context that onIntentReceived handed Util, makes the
        // channel that this notification goes on
        Util.GetNotificationManager();
        return CreatePushTextNotif(context, intent.getIntExtra("id", 0), extras.getString("title"), text, text,
                context.getPackageName(), extras.getString(Constants.NOTIF_ICON_SMALL, Constants.NOTIF_ICON_SMALL),
                largeIcon, -1, true, true, true, extras);
    }
}
