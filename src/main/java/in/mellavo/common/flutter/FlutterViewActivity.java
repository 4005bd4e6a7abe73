package in.mellavo.common.flutter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Full-screen host for the engine that FlutterBridge creates and caches. It never creates an
 * engine of its own.
 */
public class FlutterViewActivity extends FlutterActivity {

    /**
     * Hand-off between startActivity and configureFlutterEngine. A second startActivity before the
     * engine attaches replaces the earlier payload.
     */
    private static String params = null;

    public static boolean isMovingToFlutter = false;

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        Log.i(FlutterBridge.TAG, "About to send to flutter provideFlutterEngine - ");
        return FlutterBridge.flutterEngine;
    }

    /**
     * Sends the stored payload once the engine is attached, then forgets it, so a recreated screen
     * does not send it again. A null or empty payload sends nothing, which is how
     * initializeCustomView opens the view without a message.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        Log.i(FlutterBridge.TAG, "About to send to flutter 1 - ");
        if (params != null && !params.isEmpty()) {
            FlutterBridge.sendDataToFlutterModule(params,false);
        }
        params = null;
    }

    public static void startActivity(Context context, String p) {
        params = p;
        Intent intent = new Intent(context, FlutterViewActivity.class);
        context.startActivity(intent);
        Log.i(FlutterBridge.TAG, "About to send to flutter - ");
    }

    protected void onStart() {
        super.onStart();
        Log.i(FlutterBridge.TAG, "About to send to flutter start - ");
    }

    protected void onResume() {
        super.onResume();
        Log.i(FlutterBridge.TAG, "About to send to flutter resume - ");
        // True from onResume until onStop, so it marks the span when this screen is in front.
        isMovingToFlutter = true;
    }

    protected void onPause() {
        super.onPause();
        Log.i(FlutterBridge.TAG, "About to send to flutter pause - ");
    }

    protected void onStop() {
        super.onStop();
        isMovingToFlutter = false;
    }

    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        //Enables sticky immersive mode.
        //Hide the nav bar and status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
        );
    }
}
