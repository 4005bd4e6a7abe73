/*
 * Stand-in for the Flutter embedding (not served; the Flutter engine and its Dart module are the host
 * that calls this code), with only the members that this project calls.
 */
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, String.valueOf(message));
    }
}
