package in.mellavo.wordon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.installreferrer.api.ReferrerDetails;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import library.Controller;
import library.InstallReferrer;
import library.Track;
import library.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import velvinix.Util;

/** Requests to the game server, the player, and tracking, against the stand-in. */
public class NetworkJobsTest extends StartedGame {

    /**
     * Wraps a JSON string as the single data parameter that sendHttpRequest posts.
     */
    static HashMap<String, String> data(String json) {
        HashMap<String, String> p = new HashMap<>();
        p.put("data", json);
        return p;
    }

    @Test
    public void postAnswerReachesGameOrTrackResponseHandler() throws Exception {
        Controller controller = new Controller(server.gameServerUrl(), game);
        // With the fourth argument true, the answer goes to the game. The extra JSON given last is
        // merged into the result beside the raw response, which here echoes the posted word. A
        // second call hands the game the request's a together with the response code, 200.
        controller.sendHttpRequest("game", "play", data("{\"c\":\"game\",\"a\":\"play\",\"d\":{\"w\":\"ant\"}}"), true, "{\"turn\":7}");
        await(() -> toGame("ConnectionController.HandleResultFromAndroid") != null);
        JSONObject result = toGame("ConnectionController.HandleResultFromAndroid");
        assertEquals(7, result.getInt("turn"));
        assertTrue(result.getString("response").contains("\"w\":\"ant\""));
        JSONObject both = toGame("ConnectionController.HandleRequestAndResultDataFromAndroid");
        assertEquals(200, both.getInt("responseCode"));
        assertEquals("play", both.getString("a"));

        // With false, the answer is not sent on to HandleResultFromAndroid, so success is checked
        // through the WORDON log line.
        controller.sendHttpRequest("track", "sync", data("{\"c\":\"track\",\"a\":\"sync\",\"d\":{}}"), false, "");
        await(() -> ShadowLog.getLogsForTag("WORDON").stream().anyMatch(l -> l.msg.equals("track sync succesfull")));
    }

    @Test
    public void refusedConnectionReachesGameAsNetworkError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port nothing listens on, so the
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new Controller("http://localhost:" + closedPort + "/rest", game).sendHttpRequest("game", "refused", data("{}"), true, "{}");
        await(() -> unity().contains("\"a\":\"refused\""));
        // A refused connection reaches the game with isNetworkError true and responseCode -1.
        JSONObject error = toGame("ConnectionController.HandleRequestAndResultDataFromAndroid");
        assertTrue(error.getBoolean("isNetworkError"));
        assertEquals(-1, error.getInt("responseCode"));
    }

    @Test
    public void getAnswerReachesGame() throws Exception {
        // The file is written to the cache folder before fileUrl points at it by name.
        Files.write(new File(app.getCacheDir(), "words.txt").toPath(), "ant,bee".getBytes());
        new Controller(game).sendHttpGetRequest(server.fileUrl("words.txt"), "game", "words", "list");
        await(() -> toGame("ConnectionController.HandleGetResultFromAndroid") != null);
        JSONObject result = toGame("ConnectionController.HandleGetResultFromAndroid");
        assertEquals("ant,bee", result.getString("response"));
        // The GET body comes back as response, and the last argument comes back as info.
        assertEquals("list", result.getString("info"));
    }

    @Test
    public void badgeImageIsSavedUnderBadgeIdOrItsFailureReachesGame() throws Exception {
        Files.copy(Paths.get("src/main/res/drawable/icon_large.png"), new File(app.getCacheDir(), "badge.png").toPath());
        // For type badge, the file is saved in the files folder as the badgeId plus .png.
        new Controller(game).downloadImage(server.fileUrl("badge.png"), "{\"type\":\"badge\",\"badgeId\":\"b7\"}");
        await(() -> toGame("ConnectionController.HandleImageDownloadResult") != null);
        assertEquals("b7.png", toGame("ConnectionController.HandleImageDownloadResult").getString("fileName"));
        assertTrue(new File(game.getFilesDir(), "b7.png").length() > 0);

        // a 404 is an error without a message
        new Controller(game).downloadImage(server.fileUrl("gone.png"), "{\"type\":\"badge\",\"badgeId\":\"b8\"}");
        // gone.png was never placed, so the download answers 404 and the game gets its info JSON
        // followed by an empty message.
        await(() -> unity().contains("HandleImageDownloadResult {\"type\":\"badge\",\"badgeId\":\"b8\"}\n"));
    }

    @Test
    public void downloadedFileIsSavedUnderItsName() throws Exception {
        Files.write(new File(app.getCacheDir(), "pack.dat").toPath(), "letters".getBytes());
        // The file is saved under the fileName from the info JSON, not under the served name
        // pack.dat.
        new Controller(game).sendFileDownloadRequest(server.fileUrl("pack.dat"), "game", "download", "{\"fileName\":\"letters.dat\"}");
        await(() -> toGame("ConnectionController.HandleFileDownloadResult") != null);
        assertEquals("download", toGame("ConnectionController.HandleFileDownloadResult").getString("action"));
        assertEquals("letters", new String(Files.readAllBytes(new File(game.getFilesDir(), "letters.dat").toPath())));
    }

    @Test
    public void playerIdsFallBackToRefId() throws Exception {
        // The player file is comma-separated key:value pairs, and the entry with an extra colon
        // (bad:a:b) does not stop the others from being read. refId R1 becomes the ps id, syncId
        // S1 becomes the ref id, and with no trackingRefId or gpsid both fall back to R1. The
        // purchase token starts with the sync id and the given number.
        writePlayer("refId:R1,name:Ann,syncId:S1,bad:a:b");
        User user = User.get();
        assertEquals("R1", user.getPsId());
        assertEquals("S1", user.getRefId());
        assertEquals("R1", user.getTrackingId());
        assertEquals("R1", user.getGpsid());
        assertTrue(User.getPurchaseToken(42).startsWith("S1_42_"));

        // Once trackingRefId and gpsid are present, they replace the refId fallback.
        writePlayer("refId:R1,trackingRefId:T1,gpsid:G1");
        assertEquals("T1", User.get().getTrackingId());
        assertEquals("G1", User.get().getGpsid());
    }

    @Test
    public void trackingIsQueuedUntilTrackingIdThenSentOrKeptOffline() throws Exception {
        // With no tracking id yet, nothing is sent. After the id is written,
        // ClearExistingTrackings sends the queue. Spaces and colons in fields become dashes, the
        // count 1 follows g and s, and opp and e come later in that order, before the closing ^.
        Track.trackCounterImmediate("word", "a b", "c:d", "o", "f", "g", "s", "e", "opp");
        writePlayer("refId:R1,trackingRefId:T1");
        assertTrue(server.received.isEmpty());
        Track.ClearExistingTrackings();
        await(() -> tracked().contains("\"tr\":\"T1:word:a-b:c-d:o:f:g:s:1:"));
        assertTrue(tracked().contains(":opp:e:^\""));

        // With no active network, the line is appended to trackdroid.dat instead of being sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Track.trackCounterImmediate("offline", "p", "", "", "", "", "", "", "");
        assertTrue(Util.ReadFileContents(game, "trackdroid.dat", false).startsWith("T1:offline:p:"));
        assertFalse(tracked().contains("offline"));
    }

    @Test
    public void storedTrackingIsSyncedInOneEntryOnSetContext() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        Util.WriteToFile(game, "T1:a:^", "trackdroid.dat", true);
        Util.WriteToFile(game, "T1:b:^", "trackdroid.dat", true);
        set(Track.class, "track", null); // the next run
        Track.setContext(game);
        // Both stored lines are sent together as one tr value.
        await(() -> tracked().contains("\"tr\":\"T1:a:^T1:b:^\""));
        // sent once: neither the list nor the file keeps them for the next run
        assertEquals(0, Track.get().getNumEntries());
        assertEquals("", Util.ReadFileContents(game, "trackdroid.dat", false).trim());
    }

    @Test
    public void notificationClicksAreTracked() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        // A push click carries its fields as track_ keys. A local click's notif botTurn is tracked
        // as turn and mp_bot, with gameId g2 in the third field.
        Track.SendNotificationClickTracking("{\"track_k\":\"push\",\"track_p\":\"click\",\"track_c\":\"g1\",\"track_o\":\"turn\",\"track_f\":\"player\",\"track_g\":\"text\"}");
        Track.SendNotificationClickTracking("{\"notifType\":\"local\",\"notif\":\"botTurn\",\"gameId\":\"g2\"}");
        await(() -> tracked().contains("T1:push:click:g1:turn:player:text:") && tracked().contains("T1:local:click:g2:turn:mp_bot:"));
    }

    @Test
    public void installTrackingUsesSavedCampaign() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        // FireInstallTracking reads the five utm values from wordOnPrefs and puts its argument 20
        // after them.
        game.getSharedPreferences("wordOnPrefs", 0).edit().putString("utm_source", "src").putString("utm_medium", "med")
                .putString("utm_term", "term").putString("utm_content", "con").putString("utm_campaign", "camp").commit();
        Track.FireInstallTracking("20");
        await(() -> tracked().contains("T1:install:src:med:term:con:camp:20:1:"));
    }

    @Test
    public void playReferrerSavesCampaignAndSendsInstallLater() throws Exception {
        writePlayer("refId:R1,trackingRefId:T1");
        Bundle referrer = new Bundle();
        // The referrer is URL-encoded. After decoding, utm_source play is saved at once, while the
        // install line, with source, medium and the click time 5 then 0, is sent only later, hence
        // the longer wait.
        referrer.putString("install_referrer", "utm_source%3Dplay%26utm_medium%3Dcpc");
        referrer.putLong("referrer_click_timestamp_seconds", 5);
        new InstallReferrer().handleReferrer(new ReferrerDetails(referrer));
        assertEquals("play", game.getSharedPreferences("wordOnPrefs", 0).getString("utm_source", null));
        await(40, () -> tracked().contains("T1:install:play:cpc:5:0:"));
    }

    @Test
    public void referrerBroadcastSavesCampaignAndTracksReactAndRefCode() throws Exception {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dfriend%26utm_term%3Dref%26utm_content%3DABC");
        // not logged in: the broadcast is held for the minute until the ref code is tracked
        writePlayer("trackingRefId:T1");
        ArrayList<String> finished = new ArrayList<>();
        // Only an ordered broadcast gives a result receiver. It adds to finished once the game's
        // receiver is done, which shows whether the broadcast is still held.
        app.sendOrderedBroadcast(broadcast, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add("done");
            }
        }, null, 0, null, null);
        idle(100);
        // After 100 ms the broadcast is still held. A further minute of idle time lets it finish,
        // and the install line reports the ref code ABC as missing a refid.
        assertTrue(finished.isEmpty());
        idle(60 * 1000);
        await(() -> !finished.isEmpty() && tracked().contains("T1:install:code:missing:refid:ABC:"));

        // Now logged in, a plain broadcast saves utm_source at once and tracks both a react line
        // and the ref code as validating on the server.
        writePlayer("refId:R1,trackingRefId:T1");
        app.sendBroadcast(broadcast);
        idle(100);
        SharedPreferences prefs = game.getSharedPreferences("wordOnPrefs", 0);
        assertEquals("friend", prefs.getString("utm_source", null));
        await(() -> tracked().contains("T1:react:friend::ref:ABC:") && tracked().contains("T1:install:code:validating:server:ABC:auto:"));
    }
}
