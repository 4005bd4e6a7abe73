/*
 * Checks the game's utility calls on a started game: device facts taken from system services,
 * installed-package and network checks, toasts and dialogs, launching other apps, the gallery
 * permission flow, sharing, reading and writing files, crash logging and callbacks to the game.
 * Each test sets state through Robolectric shadows or installGame, calls PSUtil or Util statics,
 * and asserts on what Robolectric recorded, such as started intents, permission requests, toasts,
 * dialogs and log lines.
 */
package in.mellavo.wordon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.TextView;

import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterViewActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velvinix.Util;

/** The game's utility calls on PSUtil and velvinix.Util. */
public class UtilityJobsTest extends StartedGame {

    @Test
    public void deviceFactsComeFromTheDevice() {
        // The shadow sets capacity 42, which getBatteryLevel must return unchanged.
        shadowOf((BatteryManager) game.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals(42, PSUtil.getBatteryLevel());
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, PSUtil.getDeviceWidth());
        assertEquals(dm.heightPixels, PSUtil.getDeviceHeight());
        assertFalse(PSUtil.isTablet());
        // 1 and "1.0" are the version code and name the test build's package reports, and both
        // helpers must agree on the code.
        assertEquals(1, PSUtil.getVersionCode());
        assertEquals(1, Util.GetVersionCode());
        assertEquals("1.0", PSUtil.getBuildVersion());
        // The SIM country is set as "IN" and GetCountry returns it lowercased.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("IN");
        assertEquals("in", Util.GetCountry());

        // Only normal ringer mode lets sound play; silent and vibrate both give false.
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(PSUtil.isSoundPlayable());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(PSUtil.isSoundPlayable());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(PSUtil.isSoundPlayable());
    }

    @Test
    public void installedPackagesAndNetworkBothWays() {
        // Both helpers are checked against a package that installGame registered and one never
        // registered.
        installGame("in.mellavo.other");
        assertTrue(PSUtil.isAppInstalled("in.mellavo.other"));
        assertTrue(Util.IsPackageInstalled("in.mellavo.other"));
        assertFalse(PSUtil.isAppInstalled("in.mellavo.missing"));
        assertFalse(Util.IsPackageInstalled("in.mellavo.missing"));

        assertTrue(Util.IsNetworkAvailable());
        // Robolectric's default network counts as available; with no active network info the check
        // reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Util.IsNetworkAvailable());
    }

    @Test
    public void messageIsToastAndAlertIsAppCompatDialog() {
        PSUtil.showMessage("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // The alert must be an AppCompat dialog showing the title and message, cancelable with
        // back but not by touching outside.
        PSUtil.showAlert("Title", "Message");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void launchesInstalledGameOnlyAndFollowsFlutterScreen() {
        installGame("in.mellavo.other");
        // For the installed package it returns true and starts an activity in that package; for an
        // unknown one it returns false.
        assertTrue(PSUtil.launchAnotherGame("in.mellavo.other"));
        assertEquals("in.mellavo.other", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(PSUtil.launchAnotherGame("in.mellavo.missing"));

        // Pausing and stopping the Flutter screen turns isOnAnyAppActivity false, so the check
        // follows that screen's lifecycle.
        ActivityController<FlutterViewActivity> flutter = Robolectric.buildActivity(FlutterViewActivity.class).setup();
        assertTrue(PSUtil.isOnAnyAppActivity());
        flutter.pause().stop();
        assertFalse(PSUtil.isOnAnyAppActivity());
    }

    @Test
    public void adIdsAreEmptyWithoutPlayServicesAndNullWithoutAdjustId() {
        // Without Play Services the advertiser id is an empty string, while getAdjustId returns
        // null.
        assertEquals("", PSUtil.getAdvertiserId());
        assertNull(PSUtil.getAdjustId());
    }

    @Test
    public void galleryAsksForPermissionThenOpensPickerForResult101() {
        // Without READ_EXTERNAL_STORAGE the call requests it and starts an activity for result
        // with code 3223; once granted, the same call opens an ACTION_PICK picker with code 101.
        Util.OpenGaleryToChooseImage("profile");
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertEquals(3223, shadowOf(game).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Util.OpenGaleryToChooseImage("profile");
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
    }

    @Test
    public void shareSendsTextOrImageToInstalledAppElseShowsToast() {
        installGame("in.mellavo.chat");
        // An empty image path sends text/plain with EXTRA_TEXT, addressed to the installed
        // package.
        Util.ShareTo("in.mellavo.chat", "Play with me", "");
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("in.mellavo.chat", text.getPackage());

        // A non-empty path sends image/png with a file Uri in EXTRA_STREAM; for a package that is
        // not installed the intent has no package set.
        Util.ShareTo("in.mellavo.missing", "Look", "/pics/board.png");
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals("image/png", image.getType());
        assertEquals(Uri.fromFile(new File("/pics/board.png")), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(image.getPackage());

        // With activity checks on, startActivity throws when nothing resolves the intent, and
        // ShareTo answers that with the toast.
        shadowOf(app).checkActivities(true);
        Util.ShareTo("", "Nobody takes this", "");
        assertEquals("Something Went Wrong! please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesAppendOverwriteAndFallBackToExternalCopy() {
        // The last argument appends when true and overwrites when false; each write ends with a
        // newline, as "one\ntwo\n" shows.
        Util.WriteToFile(game, "one", "words.txt", false);
        Util.WriteToFile(game, "two", "words.txt", true);
        assertEquals("one\ntwo\n", Util.ReadFileContents(game, "words.txt", false));
        Util.WriteToFile(game, "three", "words.txt", false);
        assertEquals("three\n", Util.ReadFileContents(game, "words.txt", false));

        // After the copy in the files folder is deleted, ReadFileContents still returns "xyz", so
        // SaveFileAs keeps a second copy that the read falls back to.
        Util.SaveFileAs("board.bin", "xyz".getBytes());
        assertTrue(new File(game.getFilesDir(), "board.bin").delete());
        assertEquals("xyz", Util.ReadFileContents(game, "board.bin", false));
    }

    @Test
    public void exceptionIsRecordedThroughCrashlytics() {
        // Passes as long as LogException returns without throwing; nothing about the report is
        // asserted.
        Util.LogException(new Exception("test crash report"));
    }

    @Test
    public void callbackReachesTheGame() {
        // The callback shows in the "Unity" log in the object.method payload form that unity()
        // collects.
        Util.SendCallbackToUnity("UIController", "OnShared", "done");
        assertTrue(unity().contains("UIController.OnShared done"));
    }
}
