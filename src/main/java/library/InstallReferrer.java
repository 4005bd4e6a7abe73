/*
 * Reads the Play install referrer and reports it as an "install" tracking counter.
 * sendInstallTimeStampTracking builds a fresh instance that connects using the static context. The
 * client then calls back onInstallReferrerSetupFinished, which on OK passes the details to
 * handleReferrer and closes the connection. handleReferrer stores the click and install-begin
 * timestamps, prepares User and Track, and hands the referrer string to decodeReferrerResponse.
 * That method saves the utm values to the "wordOnPrefs" preferences and schedules the delayed
 * event. All parsed values live in static fields, so they are shared by every instance and read by
 * the timer when it fires.
 */
package library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import velvinix.Util;

public class InstallReferrer implements InstallReferrerStateListener {

    /**
     * Must be set through setInstallConnectionContext before sendInstallTimeStampTracking, since
     * the connection, User, Track and the preferences all use it.
     */
    public static Context context;

    private static User user = null;

    InstallReferrerClient referrerClient;
    private static long installBeginTimestampSeconds = 0;
    private static long referrerClickTimestampSeconds = 0;

    /**
     * These start empty and are only overwritten by keys present in a referrer, so a key missing
     * from a later referrer keeps the value from an earlier one in the same process.
     */
    private static String utm_source = "";
    private static String utm_medium = "";
    private static String utm_term = "";
    private static String utm_campaign = "";
    private static String utm_content = "";

    private static String INSTALL_TIMESTAMP_SEND_CALLBACK = "utilObj.disableGoogleInstallTimestampTracking";

    public static void setInstallConnectionContext(Context currentContext) {
        context = currentContext;
    }

    public static void sendInstallTimeStampTracking() {
        InstallReferrer installReferrer = new InstallReferrer();
        installReferrer.startConnection(context);
    }

    public void startConnection(Context currentContext) {
        referrerClient = InstallReferrerClient.newBuilder(currentContext).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK reads the referrer; the other listed codes, and any unlisted one, leave it
        // unread and send no tracking.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                    referrerClient.endConnection();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Any exception from preparing User and Track, or a runtime exception thrown while decoding,
     * is caught here and only printed, and in that case no tracking is sent.
     */
    public void handleReferrer(ReferrerDetails response) {
        String installReferrerEncoded = response.getInstallReferrer();
        referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
        installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
        try {
            User.setContext(context);
            Track.setContext(context);
            user = User.get();

            decodeReferrerResponse(installReferrerEncoded);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void decodeReferrerResponse(String installReferrerEncoded) {
        try {
            if (installReferrerEncoded != null) {
                // The referrer arrives URL-encoded as a whole. After decoding, for example,
                // "utm_source=google&utm_medium=cpc" yields source "google" and medium "cpc".
                String decoded = URLDecoder.decode(installReferrerEncoded, "UTF-8");
                String[] params = decoded.split("&");

                HashMap<String, String> refInfo = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    String[] keyValue = params[i].split("=");
                    // A piece with no value, such as "a" or "a=", splits into one part, so
                    // keyValue[1] throws and the piece is skipped. A piece like "a=b=c" keeps only
                    // "b", and a repeated key keeps its last value.
                    try {
                        refInfo.put(keyValue[0], keyValue[1]);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                if (refInfo.containsKey("utm_source")) {
                    utm_source = refInfo.get("utm_source");
                }

                if (refInfo.containsKey("utm_medium")) {
                    utm_medium = refInfo.get("utm_medium");
                }

                if (refInfo.containsKey("utm_term")) {
                    utm_term = refInfo.get("utm_term");
                }

                if (refInfo.containsKey("utm_content")) {
                    utm_content = refInfo.get("utm_content");
                }

                if (refInfo.containsKey("utm_campaign")) {
                    utm_campaign = refInfo.get("utm_campaign");
                }

                SharedPreferences sharedPreferences = context.getSharedPreferences("wordOnPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("utm_source", utm_source);
                editor.putString("utm_medium", utm_medium);
                editor.putString("utm_term", utm_term);
                editor.putString("utm_content", utm_content);
                editor.putString("utm_campaign", utm_campaign);
                editor.apply();
            }
            // Runs even when the referrer is null, so the event is still sent with the utm fields
            // left as they were.
            sendInstallReferrerTracking();
        } catch (UnsupportedEncodingException e) {
            Util.LogException(e);
            e.printStackTrace();
        }
    }

    /**
     * The timestamps and utm fields are read when the task runs, not when it is scheduled.
     */
    public void sendInstallReferrerTracking() {
        // The event fires once, 30 s later, on the Timer's own thread, which then ends.
        final int delay = 30000; // milliseconds

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    user = User.get();
                    Track.setContext(context);
                    // Either branch sends the same arguments: source, medium, click time and
                    // install-begin time, with the two times as strings.
                    if (user.getPsId().equals("")) {
                        Track.trackCounterImmediate("install",
                                utm_source, utm_medium, "" + referrerClickTimestampSeconds, "" + installBeginTimestampSeconds, "", "", "0", "");
                    } else {
                        Track.trackCounterImmediate("install",
                                utm_source, utm_medium, "" + referrerClickTimestampSeconds, "" + installBeginTimestampSeconds, "", "", "0", "");
                    }
                } catch (Exception e) {
                    Util.LogException(e);
                }
                // The task runs once, so its thread ends with it.
                timer.cancel();
            }
        }, delay);
    }
}
