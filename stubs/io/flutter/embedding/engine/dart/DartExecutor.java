/*
 * Stand-in for the Flutter embedding (not served; the Flutter engine and its Dart module are the host
 * that calls this code), with only the members that this project calls.
 * It plays the Dart side: invokeMethod delivers a call to the handler set on a method channel, and
 * received gives what was sent to Dart on a message channel (each message is also logged under the
 * tag "Flutter").
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        Log.i("Flutter", "Dart entrypoint started");
    }

    @Override
    public void send(String channel, String message) {
        Log.i("Flutter", channel + " " + message);
        messages.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Dart's side of a method call on the channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }

    /** What reached Dart on the channel, oldest first. */
    public List<String> received(String channel) {
        return messages.getOrDefault(channel, new ArrayList<>());
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
