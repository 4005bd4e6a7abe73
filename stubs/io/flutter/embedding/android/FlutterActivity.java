/*
 * Stand-in for the Flutter embedding (not served; the Flutter engine and its Dart module are the host
 * that calls this code), with only the members that this project calls. Once created, it takes its engine
 * from provideFlutterEngine and then calls configureFlutterEngine, as the embedding does; it draws
 * nothing.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = provideFlutterEngine(this);
        if (engine != null) {
            configureFlutterEngine(engine);
        }
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
