/*
 * Gives each Robolectric test a freshly started game: before each test it clears static fields
 * that would otherwise carry over from an earlier test in the same sandbox, opens a local
 * HTTP/HTTPS server whose GET serves the application's cache folder, then starts the game activity
 * through Start.startGame. After each test it stops that server and clears Firebase instances.
 * Subclasses drive the main looper with idle or await and then read what came out: lines logged
 * under the "Unity" tag, the POST data fields the server received, and the channels of the
 * bridge's Flutter engine.
 */
package in.mellavo.wordon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.androidnotifications.MellaVoFirebaseMessaging;

import example.Start;

import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import library.Track;
import library.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import velvinix.Util;

/** Each test begins from the program's start, as the example plays it, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedGame {
    protected Application app;
    protected ActivityController<UnityPlayerActivity> gameController;
    protected UnityPlayerActivity game;
    /**
     * Built anew in newProcess for every test, so its received list only holds that test's POSTs.
     */
    protected StandInServer server;

    @Before
    public void startGame() throws Exception {
        // Must come before Start.startGame so the start sees cleared statics rather than those
        // left by an earlier test.
        newProcess();
        gameController = Start.startGame();
        game = gameController.get();
    }

    /** The sandbox keeps the classes' static state between tests: a new process starts without it. */
    void newProcess() throws Exception {
        set(Util.class, "context", null);
        set(User.class, "context", null);
        set(Track.class, "context", null);
        set(UnityPlayerActivity.class, "isVisible", false);
        set(Track.class, "track", null);
        set(Track.class, "trackController", null);
        set(Track.class, "trackingData", new CopyOnWriteArrayList<String>());
        set(Track.class, "pendingLaunchTracking", new ArrayList<>());
        set(User.class, "user", null);
        set(Util.class, "notificationManager", null);
        set(Util.class, "deviceCountry", null);
        set(FlutterBridge.class, "_channelsInitialized", false);
        set(FlutterBridge.class, "criticalQueue", null);
        set(FlutterBridge.class, "flutterEngine", null);
        set(FlutterViewActivity.class, "isMovingToFlutter", false);
        set(MellaVoFirebaseMessaging.class, "firebaseQueue", null);

        // The server's GET root is this application's cache folder, so a test can put a file there
        // and hand out its address through server.fileUrl.
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(app.getCacheDir());
    }

    @After
    public void stopGame() {
        // Stopping matters for the next test: the HTTPS side binds the fixed port 11000, which a
        // new server could not open while this one still held it.
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Writes a static field by reflection, private ones included; the null target works only
     * because every field named here is static, and a misspelt name throws NoSuchFieldException
     * and fails the setup.
     */
    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The game writes the player's file. */
    void writePlayer(String data) throws Exception {
        // Overwrites any earlier content; getBytes uses the platform's default charset.
        Files.write(new File(app.getFilesDir(), "playerInfo2.txt").toPath(), data.getBytes());
    }

    /**
     * Registers the package with a launcher activity named after it, e.g. "a.b" gets "a.b.Main";
     * the MAIN/LAUNCHER filter lets a launch-intent lookup for that package find an activity, not
     * merely know the package.
     */
    void installGame(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then, so delayed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    void await(long seconds, BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time, not the looper clock, because answers arrive from other threads
        // and are posted to the main looper; idle() runs only what is already due, then 20 ms
        // sleep gives those threads time. The final assert makes a timeout fail the test, e.g. 10
        // seconds gives a 10000 ms deadline.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Default wait of 10 seconds.
        await(10, condition);
    }

    /** Everything that reached the game through UnitySendMessage, a line each. */
    String unity() {
        StringBuilder sb = new StringBuilder();
        // UnitySendMessage logs "object.method payload" under this tag, so the lines come in the
        // order the game received them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** The JSON payload of the last message to the game's object.method, or null. */
    JSONObject toGame(String objectMethod) {
        JSONObject last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The trailing space keeps "A.B" from matching "A.Bx"; each later match replaces the
            // earlier one, and a payload that is not a JSON object fails the test as an
            // AssertionError.
            if (item.msg.startsWith(objectMethod + " ")) {
                try {
                    last = new JSONObject(item.msg.substring(objectMethod.length() + 1));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return last;
    }

    /** Every tracking entry that reached the tracking stand-in. */
    String tracked() {
        // A POST without a data field shows here as the text "null".
        return String.join("\n", server.received);
    }

    /** PSUtil.init hands the activity to the bridge after 1.5 s; its config message goes 1 s later. */
    void bringUpFlutter() {
        // 2600 ms is the 1.5 s plus 1 s, with 100 ms to spare.
        idle(2600);
    }

    /** Dart's side: a method call over the channel, and its answer. */
    Answer callFromDart(String method, Object... keyValues) {
        // keyValues alternate key and value, e.g. ("level", 3, "name", "x") gives {level=3,
        // name=x}; an odd count throws ArrayIndexOutOfBoundsException and a non-String key
        // ClassCastException.
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        Answer answer = new Answer();
        // Needs FlutterBridge.flutterEngine set and a handler registered, as after bringUpFlutter,
        // or it throws NullPointerException; the handler runs synchronously, so an answer given at
        // once is already in the Answer on return.
        FlutterBridge.flutterEngine.getDartExecutor().invokeMethod("in.mellavo.flutter.method", new MethodCall(method, args), answer);
        return answer;
    }

    java.util.List<String> toFlutter() {
        // Empty when the bridge has sent nothing on that channel yet.
        return FlutterBridge.flutterEngine.getDartExecutor().received("in.mellavo.flutter.message");
    }

    /**
     * Records which Result callback the bridge's handler invoked; from an error only the code is
     * kept, the message and details are dropped.
     */
    static class Answer implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
