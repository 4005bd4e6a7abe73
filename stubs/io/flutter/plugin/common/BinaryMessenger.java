/*
 * Stand-in for the Flutter embedding (not served; the Flutter engine and its Dart module are the host
 * that calls this code), with only the members that this project calls. Messages stay strings here.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String message);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
