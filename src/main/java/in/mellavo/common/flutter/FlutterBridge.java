/*
 * Connects the native Android side to one Flutter engine and its two channels: a string message
 * channel out to Dart and a method channel that Dart calls back into. setActivity builds and
 * caches the engine, then initializeChannels creates both channels, installs the method handler
 * and marks the bridge ready. Until that flag is set, ordinary sends are dropped with a log entry,
 * while critical sends wait in a list. Once the channels exist, a config message is put at the
 * front of that list and a timer sends the list out one entry per second. Method names the handler
 * does not know are passed to PSPNFlutterBridge.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.Constants;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;
import java.util.Iterator;

import library.Track;

import org.json.JSONObject;

public class FlutterBridge {

    public static final String TAG = "FlutterBridge";
    public static Activity activity = null;
    public static FlutterEngine flutterEngine = null;
    private static BasicMessageChannel<String> _messageChannel;
    private static MethodChannel _methodChannel;
    /**
     * Gates every send. It becomes true only at the end of initializeChannels, and nothing here
     * resets it.
     */
    private static Boolean _channelsInitialized = false;
    static final String FLUTTER_ENGINE_ID = "ps_flutter_engine";

    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";

    /**
     * Messages marked critical that arrived before the channels existed. The list is created on
     * first use, and entries are removed as the timer sends them.
     */
    private static ArrayList<FlutterCriticalQueue> criticalQueue = null;

    /**
     * A deferred message, with a flag for whether it is delivered by opening FlutterViewActivity
     * or by the message channel.
     */
    public static class FlutterCriticalQueue {
        public String params;
        public boolean isActivity;

        FlutterCriticalQueue(String params, Boolean isActivity) {
            this.params = params;
            this.isActivity = isActivity;
        }
    }


    /**
     * Call this before any send. The first call creates the engine, starts the default Dart
     * entrypoint and then builds the channels on it. A later call, as when the activity is
     * recreated, only takes the new activity and keeps that engine and its channels.
     */
    public static void setActivity(Activity act) {
        Log.i(TAG, "flutter - engine is initialized from Java");
        activity = act;
        if (flutterEngine != null) return;

        flutterEngine = new FlutterEngine(activity);
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault());

        // initializeChannels reads the engine back from the cache under this id, so the engine
        // must be stored before that call.
        FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine);

        initializeChannels();
    }

    /**
     * With isActivity set, the payload is stored by FlutterViewActivity and sent once that screen
     * attaches the engine. Otherwise the send is posted to the UI thread, because Flutter platform
     * channels must be used from the main thread.
     */
    public static void sendDataToFlutterModule(String params, boolean isActivity) {
        if (!_channelsInitialized) {
            Log.i(TAG, "Channels not yet initialized. Message not sent. Message=" + params);
            return;
        }
        if(isActivity) {
                FlutterViewActivity.startActivity(activity, params);
        } else {
            activity.runOnUiThread( () -> {
                _messageChannel.send(params);
            });
        }
    }

    /**
     * A critical message sent before initialization is queued rather than dropped. After
     * initialization this behaves the same as the two-argument form.
     */
    public static void sendDataToFlutterModule(String params, boolean isActivity, boolean isCritical) {
        if(isCritical && !_channelsInitialized) {
            addToCriticalQueue(params,isActivity,false);
            return;
        }
        sendDataToFlutterModule(params,isActivity);
    }

    /**
     * Builds {"route": controller, "action": action}. This is not critical, so it is lost if the
     * channels are not ready yet.
     */
    public static void sendStateToFlutterModule(String controller, String action) {
        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("route", controller);
            msgInfo.put("action", action);
        } catch (Exception ignored) {
        }
        sendDataToFlutterModule(msgInfo.toString(),false);
    }

    private static void processCriticalQueue() {
        if(criticalQueue != null && criticalQueue.size() > 0) {
            // The run length is one second per entry plus five spare seconds. For three entries
            // the timer runs 8000 ms: the tick at start is skipped, and then one entry goes out
            // roughly each second after it.
            long totalTime = (criticalQueue.size() + 5) * 1000;
            Iterator<FlutterCriticalQueue> iter = criticalQueue.iterator();
                    new CountDownTimer(totalTime,1000) {

                        private boolean firstTick = false;

                        // Sends one queued message per tick, skipping the first tick
                        public void onTick(long millisUntilFinished) {
                            if (firstTick) {
                                action();
                            }
                            firstTick = true;
                        }

                        public void onFinish() {
                            action();
                        }

                        private void action() {
                            // Each entry is sent through the two-argument send, which works
                            // because the ready flag is already true by the time the timer starts.
                            if (iter.hasNext()) {
                                FlutterCriticalQueue obj = iter.next();
                                Log.i(TAG,"Processing Critical Queue params=" + obj.params);
                                sendDataToFlutterModule(obj.params, obj.isActivity);
                                iter.remove();
                            }
                        }
                    }.start();
        }
    }

    private static Boolean initializeChannels() {
        if (flutterEngine == null) {
            Log.e(TAG,"Channels being initialized before FlutterEngine, ensure FlutterBridge.setActivity is called first");
            return false;
        }
        Log.i(TAG, "Attempting to initialize flutter channels");
        // A second call returns early, so the channels and handler are created once per engine.
        if (_channelsInitialized) return true;

        BinaryMessenger binaryMessenger = FlutterEngineCache
                .getInstance()
                .get(FLUTTER_ENGINE_ID)
                .getDartExecutor();

        _methodChannel = new MethodChannel(binaryMessenger, FLUTTER_METHOD_CHANNEL);
        _messageChannel = new BasicMessageChannel<String>(
                binaryMessenger,
                FLUTTER_MESSAGE_CHANNEL,
                StringCodec.INSTANCE
        );
        // Every branch answers the result exactly once, except the default branch, where
        // PSPNFlutterBridge answers any method it recognizes.
        _methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            Log.i(TAG, "On method call triggered:" + method);
            switch (method) {
                case "initializeCustomView":
                    FlutterViewActivity.startActivity(activity, "");
                    result.success(null);
                    break;
                case "showNativeToast":
                    String msg = call.argument("msg");
                    PSUtil.showMessage(msg);
                    result.success(null);
                    break;
                case "getBatteryLevel":
                    int batteryLevel = PSUtil.getBatteryLevel();
                    // -1 is the value that means the level could not be read, and it is reported
                    // to Dart as an UNAVAILABLE error.
                    if (batteryLevel != -1) {
                        result.success(batteryLevel);
                    } else {
                        result.error("UNAVAILABLE", "Battery level not available.", null);
                    }
                    break;
                case "sendTrackingFlutter":
                    String k = call.argument("k");
                    String p = call.argument("p");
                    String c = call.argument("c");
                    String o = call.argument("o");
                    String f = call.argument("f");
                    String g = call.argument("g");
                    String s = call.argument("s");
                    String co = call.argument("co");
                    String app = call.argument("app");

                    // Missing s and app become empty strings, and a missing or empty co becomes
                    // "1", before the tracking call. Any exception thrown by that call is returned
                    // to Dart as an error.
                    if (s == null) s = "";
                    try {
                        if (co == null || co.equals("")) co = "1";
                        if (app == null) app = "";

                        Track.trackCounterImmediate(k, p, c, o, f, g, s, co, app);
                        result.success(1);
                    } catch (Exception ex) {
                        result.error("Exception", ex.getMessage(), null);
                    }
                    break;
                case "mopub":
                    boolean resp = PSPrivacy.handleMoPubDartCall(call);
                    Log.i(TAG,"Handling dart call for mopub:"+resp);
                    result.success(resp);
                    break;

                case "data_privacy":
                    try {
                        // The raw arguments object is turned into its string form. A null argument
                        // throws here, and the catch turns that into an error reply.
                        String userConsented = call.arguments.toString();
                        PSPrivacy.sendDataPrivacyStatesToGame(userConsented);
                        result.success(1);
                    } catch(Exception ex) {
                        result.error("Exception", ex.getMessage(), null);
                    }
                    break;
                default:
                    final boolean handled = PSPNFlutterBridge.handleDartCall(call, result);
                    if (!handled) {
                        result.notImplemented();
                    }
            }
        });
        // The flag is set before the config message is queued, so the timer's sends are not turned
        // away.
        _channelsInitialized = true;

        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("route", "config");
            msgInfo.put("g", Constants.GAME_ID + "");
            msgInfo.put("c", "0");
        } catch (Exception ignored) {
        }
        // The config message is placed at the front, so it goes out ahead of any critical messages
        // queued earlier.
        addToCriticalQueue(msgInfo.toString(), false,true);
        processCriticalQueue();

        return true;
    }

    /**
     * shouldPlaceFirst inserts at index 0, and otherwise the message is appended in arrival order.
     */
    private static void addToCriticalQueue(String params, boolean isActivity, boolean shouldPlaceFirst) {
        FlutterCriticalQueue obj = new FlutterCriticalQueue(params,isActivity);

        if(criticalQueue == null) criticalQueue = new ArrayList<FlutterCriticalQueue>();

        if(shouldPlaceFirst) {
            criticalQueue.add(0,obj);
        } else {
            criticalQueue.add(obj);
        }
    }

}
