/*
 * Handles the install referrer broadcast. It first forwards the intent to the Adjust receiver,
 * then turns the referrer extra into a tracking counter. The counter is "install" for a user with
 * no psId and "react" otherwise. The referrer's utm pairs are saved to the "wordOnPrefs"
 * preferences and tracked. When utm_term is "ref" and utm_content is non-empty, a referral-code
 * event follows after a delay.
 */
package library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

import java.util.HashMap;

import velvinix.Util;

public class ReferrerReceiver extends BroadcastReceiver {
    private User user = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WORDON","New install triggered.");
        try {
            // A failure in the Adjust receiver is logged and does not stop the tracking below.
            AdjustReferrerReceiver receiver = new AdjustReferrerReceiver();
            receiver.onReceive(context, intent);
        } catch (Exception e) {
            Log.i("WORDON","Failed to send install tracking to Adjust" );
            Util.LogException(e);
        }


        String k = "install";
        // If any setup step throws, the exception is logged and k stays "install".
        try {
            Util.setContext(context);
            User.setContext(context);
            Track.setContext(context);
            user = User.get();
            Track.get();
            if(!user.getPsId().equals("")) {
                k = "react";
            }
        } catch (Exception e) {
            Util.LogException(e);
        }

        Bundle b = intent.getExtras();
        // Missing extras and a missing referrer extra both send k with source "unknown".
        if(b!=null) {
            String referrer = b.getString("referrer");
            Log.i("WORDON","referrer data " + referrer );

            if (referrer == null) {
                Track.trackCounterImmediate(k,
                        "unknown", "", "", "", "", "", "0", "");
            } else {
                // Only encoded "=" and "&" are decoded, and only in upper-case form; other escapes
                // stay as they are. For example, "utm_source%3Dx%26utm_term%3Dref" becomes
                // "utm_source=x&utm_term=ref".
                referrer = referrer.replace("%3D", "=");
                referrer = referrer.replace("%26", "&");

                String[] params = referrer.split("&");

                HashMap<String, String> refInfo = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    String[] keyValue = params[i].split("=");
                    // Pieces without exactly one "=" are dropped, so "a=b=c" and a key with no
                    // value are ignored.
                    if (keyValue.length == 2) {
                        try {
                            Log.i("WORDON","referrer data contains " + keyValue[0] + " : " + keyValue[1] );
                            refInfo.put(keyValue[0], keyValue[1]);
                        } catch (Exception e) {
                            Util.LogException(e);
                        }
                    }
                }

                // Keys absent from the referrer give null, which is then stored in the preferences
                // and passed to the tracker as is.
                String utm_source = refInfo.get("utm_source");
                String utm_medium = refInfo.get("utm_medium");
                String utm_term = refInfo.get("utm_term");
                String utm_content = refInfo.get("utm_content");
                String utm_campaign = refInfo.get("utm_campaign");

                SharedPreferences sharedPreferences = context.getSharedPreferences("wordOnPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("utm_source", utm_source);
                editor.putString("utm_medium", utm_medium);
                editor.putString("utm_term", utm_term);
                editor.putString("utm_content", utm_content);
                editor.putString("utm_campaign", utm_campaign);
                editor.apply();

                // Unlike the Play referrer path, term, content and campaign fill the third to
                // fifth value slots here.
                Track.trackCounterImmediate(k,
                        utm_source, utm_medium, utm_term, utm_content, utm_campaign, "", "0", "");

                Log.i("WORDON","Install info:" + utm_source + ";"+utm_medium+";"+utm_term+";"+utm_content+";"+utm_campaign);

                if (utm_term!=null && utm_term.equals("ref") && (utm_content!=null && !utm_content.equals(""))) {
                    // Timer to delay or set to immediate for too quick installation
                    int delay = 10;
                    if(user.getPsId().equals("")) {
                        delay = 60*1000;
                    }

                    // The interval equals the duration, so only onFinish does work. onReceive runs
                    // on the main thread, whose Looper the timer uses. goAsync keeps the broadcast,
                    // and so the process, alive until onFinish has run.
                    final PendingResult pendingResult = goAsync();
                    new CountDownTimer(delay, delay) {
                        public void onTick(long millisUntilFinished) {}

                        public void onFinish() {
                            // The psId is read again when the timer finishes, not reused from the
                            // moment the delay was chosen.
                            tryRefCode(user.getPsId(),utm_content);
                            pendingResult.finish();
                        }
                    }.start();
                }
            }
        } else {
            Track.trackCounterImmediate(k,
                    "unknown", "", "", "", "", "", "0", "");
        }
    }

    /**
     * Only reports an event. An empty userid records the code as missing, otherwise as being
     * validated, with refid passed after the three fixed labels. Nothing else is done with the
     * code here.
     */
    private void tryRefCode(String userid, String refid) {
        // Check if user is actually logged in
        if (userid.equals("")) {
            Track.trackCounterImmediate("install", "code", "missing", "refid", refid, "", "", "0", "");
        } else {
            Track.trackCounterImmediate("install", "code", "validating", "server", refid, "auto", "", "0", "");
            Log.i("WORDON","Trying refcode:" + refid);
        }
    }
}
