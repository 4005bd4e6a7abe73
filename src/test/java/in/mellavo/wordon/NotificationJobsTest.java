/*
 * Feeds push data to MellaVoFirebaseMessaging and local intents to PSUnityNotificationManager,
 * then checks where each ends up. With the game's activity resumed, a push goes straight to the
 * game. With it paused, the push is stored in firebaseInfo.dat, posted as a notification and
 * tracked. A local intent is posted under its id and tracked.
 */
package in.mellavo.wordon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenbevio.androidnotifications.MellaVoFirebaseMessaging;
import com.zenbevio.androidnotifications.PSUnityNotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import velvinix.Util;

/** Push messages and local notifications. */
public class NotificationJobsTest extends StartedGame {

    /**
     * Also used by ColdProcessNotificationTest. It builds a RemoteMessage whose data holds the one
     * key and hands it to a set-up messaging service.
     */
    static void push(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        Robolectric.setupService(MellaVoFirebaseMessaging.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushReachesGameWhileItsActivityIsResumed() {
        push("nudgeData", "{\"gameId\":\"g1\",\"message\":\"Your move!\"}");
        // While the activity is resumed, the data reaches NativeCallbackManager.NotifDataReceiver
        // as JSON keyed by the push key.
        assertTrue(unity().contains("NativeCallbackManager.NotifDataReceiver {\"nudgeData\":"));
    }

    @Test
    public void pushWhileHiddenIsStoredNotifiedAndTracked() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        // Pausing the activity sends the push down the background path.
        gameController.pause();
        push("moveData", "{\"id\":\"g1\",\"pid\":\"R1\",\"pm\":\"{\\\"nm\\\":\\\"Me\\\"}\",\"opm\":\"{\\\"nm\\\":\\\"Ann Lee\\\"}\","
                + "\"rn\":2,\"lwp\":\"ant\",\"lwrp\":\"3\"}");
        assertTrue(Util.ReadFileContents(game, "firebaseInfo.dat", false).contains("moveData"));
        Notification notification = shadowOf(Util.GetNotificationManager()).getNotification(0);
        assertEquals("WordOn", notification.extras.getString(Notification.EXTRA_TITLE));
        // The opponent's name, Ann Lee, is cut to its first word in the text, and the click
        // carries the game id as showGameboard along with the tracking fields.
        assertEquals("Ann has played their turn.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("g1", click.getStringExtra("showGameboard"));
        assertEquals("turn", click.getStringExtra("track_o"));
        await(() -> tracked().contains("T1:push:sent:g1:turn:player:text:"));

        push("nudgeData", "not json");
        // Data that isn't JSON is still tracked, as not_sent with an empty game id.
        await(() -> tracked().contains("T1:push:not_sent::nudge:player:text:"));
    }

    @Test
    public void localNotificationIsPostedAndTracked() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        Intent local = new Intent().putExtra("id", 5).putExtra("title", "Your turn").putExtra("text", "The bot played.")
                .putExtra("notifType", "local").putExtra("notif", "botTurn").putExtra("gameId", "g3");
        PSUnityNotificationManager.onIntentReceived(game, local);
        Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The bot played.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Every extra of the intent goes on to the click, so notif is there for click tracking.
        assertEquals("botTurn", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notif"));
        await(() -> tracked().contains("T1:local:sent:g3:turn:"));
    }
}
