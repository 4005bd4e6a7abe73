package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;

import in.mellavo.common.PSUtil;

import java.io.File;
import java.time.Duration;

import library.InstallReferrer;
import library.Track;
import library.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import velvinix.Util;

/**
 * The program's start, played on Robolectric (the README's start command runs it): Android starts
 * the game's activity, then this plays the engine's part, calling what the engine's scripts call at
 * start-up, and prints what reached the game, the Flutter module and the servers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Android's part, then the engine's start-up calls; gives the game's activity. */
    public static ActivityController<UnityPlayerActivity> startGame() {
        // Android's runtime has a default handler for uncaught exceptions; without one, Crashlytics'
        // exits the JVM when the Firebase sessions client meets Robolectric's empty service binding
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log.w("Host", "uncaught on " + thread.getName(), e));
        // Firebase's provider, then the game's activity
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity game = controller.get();

        // the engine's scripts
        PSUtil.init(game);
        Util.setActivity(game);
        User.setContext(game);
        Track.setContext(game);
        InstallReferrer.setInstallConnectionContext(game);
        InstallReferrer.sendInstallTimeStampTracking();
        return controller;
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("target"));
        try {
            startGame();
            // the Flutter bridge comes up 1.5 s later, and its queue sends one message a second
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
        for (String tag : new String[] {"Unity", "Flutter", "StandInServer"}) {
            System.out.println("== to " + tag + ":");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(item.msg);
            }
        }
    }
}
