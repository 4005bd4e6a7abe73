/*
 * Handles notification intents on the Unity side. onIntentReceived gives Util, User and Track the
 * context, then sendNotifications builds a text notification from the intent, logs its extras,
 * posts it under the intent's id and records a tracking counter. SendTextNotif posts an
 * already-built notification under id 0.
 */
package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import library.Track;
import library.User;

import velvinix.Util;

public class PSUnityNotificationManager extends UnityNotificationManager
{
    public static void onIntentReceived(Context context, Intent intent)
    {
            Log.d("WORDON","onIntentReceived: ");
            // These contexts are set before sendNotifications because its tracking step goes
            // through Track.
            Util.setContext(context);
            User.setContext(context);
            Track.setContext(context);
            sendNotifications(context, intent);

    }

    private static void sendNotifications(Context context, Intent intent) {
        Log.d("WORDON","Send notificaiotn: ");
        Notification notif = NotificationBuilder.CreateTextNotif(context, intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                Log.e("WORDON", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
            }
        }
        // An intent with no id extra gives -1, which is passed to notify unchanged.
        int id = intent.getIntExtra("id", -1);
        notify(context, id, notif, intent);
        SendNotificationTracking(intent);
    }

    public static void SendTextNotif(Context context, Notification notf){
        Log.d("WORDON","Sending Push Notif");
        // Always posts under id 0, so each call replaces the notification last posted with that
        // id.
        UnityNotificationManager.getNotificationManager(context).notify(0,notf);
        Log.d("WORDON","PusH Notif Sent ");
    }

    private static void SendNotificationTracking(Intent intent){
        Bundle bundle = intent.getExtras();
        // Only intents whose "notifType" is "local" are tracked; one without extras is not. Any
        // "notif" value other than the four below records nothing.
        if(bundle != null && bundle.containsKey("notifType")){
            if(bundle.getString("notifType").equals("local")){
                // forfeit1 and botTurn record the game id as the target; forfeit2 and gameOver
                // record an empty target.
                if(bundle.getString("notif").equals("forfeit1")){
                    String track_c = bundle.getString("gameId");
                    Track.trackCounterImmediate("local","sent", track_c,"reminder","","","","","");

                }else if(bundle.getString("notif").equals("forfeit2")){
                    String track_c = bundle.getString("gameId");
                    Track.trackCounterImmediate("local","sent", "","reminder","","","","","");

                }else if(bundle.getString("notif").equals("botTurn")){
                    String track_c = bundle.getString("gameId");
                    Track.trackCounterImmediate("local","sent", track_c,"turn","","","","","");

                }else if(bundle.getString("notif").equals("gameOver")){
                    Track.trackCounterImmediate("local","sent", "","auto_forfeit","","","","","");
                }
            }
        }
    }
}
