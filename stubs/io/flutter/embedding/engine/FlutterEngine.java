/*
 * Stand-in for the Flutter embedding (not served; the Flutter engine and its Dart module are the host
 * that calls this code), with only the members that this project calls. Runs no Dart: its DartExecutor
 * plays the Dart side for a run or a test.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
