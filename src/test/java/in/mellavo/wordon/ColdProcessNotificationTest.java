/*
 * Checks that a push and a local notification are both posted and tracked in a process where the
 * game's activity never started. startGame is overridden to set up only what Android gives a new
 * process, and both paths then run on the application context alone.
 */
package in.mellavo.wordon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.zenbevio.androidnotifications.PSUnityNotificationManager;

import org.junit.Test;

/** Android starts the notification paths in a new process, where the game never ran. */
public class ColdProcessNotificationTest extends StartedGame {

    /** Only Android's part of a new process: its default handler and Firebase's provider. */
    @Override
    public void startGame() throws Exception {
        newProcess();
        // Without this handler, an uncaught exception from Firebase's background work can end the
        // JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log.w("Host", "uncaught on " + thread.getName(), e));
        FirebaseApp.initializeApp(app);
    }

    @Test
    public void pushAndLocalNotificationAreTrackedWithoutTheGame() throws Exception {
        // Both tracked lines awaited below begin with TC9, so the player file must hold it before
        // either notification.
        writePlayer("refId:P5,trackingRefId:TC9");
        NotificationJobsTest.push("nudgeData", "{\"gameId\":\"g7\",\"message\":\"Your move!\"}");
        Intent local = new Intent().putExtra("id", 4).putExtra("title", "Your turn").putExtra("text", "The bot played.")
                .putExtra("notifType", "local").putExtra("notif", "botTurn").putExtra("gameId", "g8");
        PSUnityNotificationManager.onIntentReceived(app, local);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One comes from the push and one from the local intent.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        await(() -> tracked().contains("TC9:push:sent:g7:nudge:player:text:") && tracked().contains("TC9:local:sent:g8:turn:"));
    }
}
