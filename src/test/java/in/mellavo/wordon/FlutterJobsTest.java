/*
 * Drives the Flutter bridge from both sides. Java calls send messages, toFlutter lists what
 * reached Flutter, and callFromDart plays a Dart method call whose value, error or not-implemented
 * answer is checked. Every test brings the bridge up with bringUpFlutter. The first test sends its
 * messages before that, to see what is queued and what is dropped.
 */
package in.mellavo.wordon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import velvinix.Util;

/** The Flutter bridge, its screen and the Dart calls, with Dart played by the stand-in. */
public class FlutterJobsTest extends StartedGame {
    /**
     * The first message Flutter gets once the bridge is up, as the first two tests expect.
     */
    static final String CONFIG = "{\"route\":\"config\",\"g\":\"20\",\"c\":\"0\"}";

    @Test
    public void configComesFirstThenCriticalQueueOneASecond() {
        // Before the bridge is up, a message with the critical flag (third argument true) is
        // queued, while a plain one is dropped: "lost" never appears in any list below.
        FlutterBridge.sendDataToFlutterModule("early-1", false, true);
        FlutterBridge.sendDataToFlutterModule("lost", false);
        FlutterBridge.sendDataToFlutterModule("early-2", false, true);
        bringUpFlutter();
        // Right after bringUpFlutter only the config has arrived; each further 1000 ms of idle
        // time releases one queued message, in the order they were sent.
        assertEquals(Collections.singletonList(CONFIG), toFlutter());
        idle(1000);
        assertEquals(Arrays.asList(CONFIG, "early-1"), toFlutter());
        idle(1000);
        assertEquals(Arrays.asList(CONFIG, "early-1", "early-2"), toFlutter());
    }

    @Test
    public void messagesStateAndAppResumeAndPauseReachFlutter() throws Exception {
        bringUpFlutter();
        FlutterBridge.sendDataToFlutterModule("plain", false);
        FlutterBridge.sendDataToFlutterModule("critical", false, true);
        FlutterBridge.sendStateToFlutterModule("quests", "open");
        PSPNGameSpecific.sendDataToFlutterModule("pspn", false);
        PSPNGameSpecific.onAppResume();
        PSPNGameSpecific.onAppPause();
        // Once the bridge is up, plain and critical messages go straight through and
        // sendStateToFlutterModule wraps its two strings as route and action. onAppResume then
        // sends the gettingSharedData request and onAppPause the shareDataBetweenGames one.
        assertEquals(Arrays.asList(CONFIG, "plain", "critical", "{\"route\":\"quests\",\"action\":\"open\"}", "pspn",
                "{\"route\":\"pspn\",\"action\":\"gettingSharedData\",\"controller\":\"quests\"}",
                "{\"route\":\"pspn\",\"action\":\"shareDataBetweenGames\",\"controller\":\"quests\"}"), toFlutter());

        // the game's activity is recreated, and its scripts hand the new one over
        gameController.recreate();
        // The recreated activity has to be handed to PSUtil again, as the engine's scripts would,
        // before the bridge comes up on it.
        PSUtil.init(gameController.get());
        bringUpFlutter();
        FlutterBridge.sendDataToFlutterModule("after", false);
        assertEquals("after", toFlutter().get(toFlutter().size() - 1));
    }

    @Test
    public void flutterScreenOpensOnCachedEngineAndGetsItsPayload() {
        bringUpFlutter();
        // initializeCustomView starts FlutterViewActivity; setting that screen up sends nothing
        // new, so Flutter still has only the config.
        callFromDart("initializeCustomView");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FlutterViewActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(FlutterViewActivity.class, opened).setup();
        assertEquals(1, toFlutter().size());

        // With the second argument true, the message starts another FlutterViewActivity and
        // reaches Flutter, as its second message, once that screen is set up.
        FlutterBridge.sendDataToFlutterModule("{\"screen\":\"quests\"}", true);
        Robolectric.buildActivity(FlutterViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("{\"screen\":\"quests\"}", toFlutter().get(1));
    }

    @Test
    public void dartCallsToastBatteryTrackingAndUnknown() throws Exception {
        // Tracking lines begin with the player's tracking id, so T1 is written before
        // sendTrackingFlutter.
        writePlayer("refId:R1,trackingRefId:T1");
        bringUpFlutter();
        callFromDart("showNativeToast", "msg", "Well played");
        assertEquals("Well played", ShadowToast.getTextOfLatestToast());

        // The battery level is the battery service's capacity property: 64 comes back as the
        // value, while -1 makes the call answer with the error code UNAVAILABLE.
        shadowOf((BatteryManager) game.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        assertEquals(64, callFromDart("getBatteryLevel").value);
        shadowOf((BatteryManager) game.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -1);
        assertEquals("UNAVAILABLE", callFromDart("getBatteryLevel").error);

        // The call answers 1. The awaited line has k, p, c, o, f and g in that order, then an
        // empty field and the count 1.
        assertEquals(1, callFromDart("sendTrackingFlutter", "k", "quest", "p", "done", "c", "daily", "o", "o", "f", "f", "g", "g").value);
        await(() -> tracked().contains("T1:quest:done:daily:o:f:g::1:"));

        // A method name nothing handles gets the not-implemented answer.
        assertTrue(callFromDart("noSuchMethod").notImplemented);
    }

    @Test
    public void privacyCallsReachGameUIController() {
        bringUpFlutter();
        // data_privacy passes its arguments to UIController.SendDataToCCPAv3 as a map and answers
        // 1.
        assertEquals(1, callFromDart("data_privacy", "ccpa", "1").value);
        assertTrue(unity().contains("UIController.SendDataToCCPAv3 {ccpa=1}"));

        // optedOut "true" revokes consent, then reports true with the reason after a colon.
        // optedOut "no" grants consent instead. Revoke and grant reach the game with an empty
        // message.
        assertEquals(true, callFromDart("mopub", "a", "updateMopubConsentStatus", "optedOut", "true", "optReason", "asked").value);
        assertTrue(unity().contains("UIController.CCPAv3RevokeMopubConsent \n"));
        assertTrue(unity().contains("UIController.UpdatedCCPAv3ConsentStatus true:asked"));
        callFromDart("mopub", "a", "updateMopubConsentStatus", "optedOut", "no", "optReason", "");
        assertTrue(unity().contains("UIController.CCPAv3GrantMopubConsent \n"));
    }

    @Test
    public void installedAppsAnswerGameIdsAndLaunchOpensOtherGame() {
        installGame("in.mellavo.other");
        bringUpFlutter();
        // bundleIds and gameIds are parallel comma lists; only in.mellavo.other is installed, so
        // only its id 7 comes back and 6 is dropped.
        assertEquals(Collections.singletonList("7"),
                callFromDart("getInstalledApps", "bundleIds", "in.mellavo.missing,in.mellavo.other", "gameIds", "6,7").value);
        // The launch starts an activity of the named package.
        callFromDart("launchAnotherApp", "bundleId", "in.mellavo.other");
        assertEquals("in.mellavo.other", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sharedDataIsWrittenAndReadBackFromInstalledGamesOnly() throws Exception {
        bringUpFlutter();
        // The file lands in the game's external files folder, which other games read.
        callFromDart("shareDataBetweenGames", "allGamesData", "{\"coins\":3}", "crossGameProgress", "12");
        File own = new File(game.getExternalFilesDir(null), "xpromo_shared.json");
        JSONObject shared = new JSONObject(new String(Files.readAllBytes(own.toPath())));
        assertEquals("{\"coins\":3}", shared.getString("allGamesData"));
        assertEquals("12", shared.getString("crossGameProgress"));

        // Each bundle gets a shared file in the folder found by swapping the package name in this
        // game's path. Only in.mellavo.other is installed, so the answer holds its id 7 and leaves
        // out 8.
        for (String bundle : new String[] {"in.mellavo.other", "in.mellavo.missing"}) {
            File folder = new File(own.getParent().replace(game.getPackageName(), bundle));
            folder.mkdirs();
            Files.write(new File(folder, "xpromo_shared.json").toPath(), ("{\"from\":\"" + bundle + "\"}").getBytes());
        }
        installGame("in.mellavo.other");
        callFromDart("gettingSharedData", "androidBundleIds", "in.mellavo.other,in.mellavo.missing", "androidGameIds", "7,8");
        JSONObject message = new JSONObject(toFlutter().get(toFlutter().size() - 1));
        assertEquals("gettingSharedData", message.getString("action"));
        assertEquals("in.mellavo.other", message.getJSONObject("data").getJSONObject("7").getString("from"));
        assertFalse(message.getJSONObject("data").has("8"));
    }

    @Test
    public void questNotificationDataIsSaved() throws Exception {
        bringUpFlutter();
        // A successful save leaves error null; 1234 comes back as datetime and the true flag as
        // autostart.
        assertNull(callFromDart("updateQuestNotifs", "dailyQuestUnlockTime", 1234, "shouldShowDailyQuestNotif", true,
                "isDailyQuestCompleted", false).error);
        JSONObject saved = new JSONObject(Util.ReadFileContents(game, "notif_wordon_quests.json", false));
        assertEquals(1234, saved.getInt("datetime"));
        assertTrue(saved.getBoolean("autostart"));
        assertFalse(saved.getBoolean("repeat"));
    }
}
