/*
 * Static bridge of helpers that Unity calls on the Android side: permissions and gallery picking,
 * sharing, country and version lookup, file reading and writing, network checks, notifications and
 * crash reporting. All state lives in static fields. setActivity must run before anything that
 * uses activity, and context must be set by setActivity, setContext, WriteToFile or
 * ReadFileContents before the helpers that read it. Files are written to internal storage and
 * mirrored to the app's external files directory, and reads fall back from internal to external.
 * Results reach Unity either as return values or through SendCallbackToUnity.
 */
package velvinix;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import static velvinix.Constants.ACTIVITY_FOR_RESULT_PICK_IMAGE;
import static velvinix.Constants.NOTIFICATION_CHANNEL;
import static velvinix.Constants.PLAY_WORD_ON;
import static velvinix.Constants.TAG;

@SuppressWarnings("unused") // all these methods will be called from Unity
public class Util {

    /**
     * Shared by all helpers. setActivity sets both fields to the same object, while setContext
     * changes only context, so the two can end up referring to different objects.
     */
    private static Context context = null;
    private static Activity activity = null;
    private static NotificationManager notificationManager;
    /**
     * Screen name saved by OpenGaleryToChooseImage. It stays set when a permission request is
     * dispatched, so the value is still available after the user answers.
     */
    public static String permissionScreen = "";
    /**
     * Cache for GetCountry; null means the lookup has not run yet.
     */
    public static String deviceCountry = null;

    public static void setActivity(Activity act) {
        activity = act;
        context = act;
    }

    public static void setContext(Context act) {
        context = act;
    }

    /**
     * Starts the system picker for internal-storage images. The extras ask a picker that honours
     * them for a 256 by 256 square, with the bitmap returned in the result intent. The answer
     * comes back to the activity's onActivityResult under ACTIVITY_FOR_RESULT_PICK_IMAGE. Needs
     * activity set.
     */
    public static void openGalleryForPermission() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICK_IMAGE);
    }

    /**
     * Opens the gallery at once only when checkAndAskForPermission reports that no request was
     * dispatched, that is, below Android 6 or when the permission is already granted.
     */
    public static void OpenGaleryToChooseImage(String screen) {
        permissionScreen = screen;
        boolean permissionRequested = checkAndAskForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "");
        if (!permissionRequested)
            openGalleryForPermission();
    }

    // need to be implemented on android 6 and above
    public static boolean checkAndAskForPermission(final String permission,
                                                   final String deniedMessage) {

        // Runtime permissions exist from API 23, so older devices report no request needed and the
        // caller proceeds.
        if (Build.VERSION.SDK_INT < 23) {
            Log.i(TAG, "permission request not required");
            return false;
        }

        int result = 0;
        if (android.os.Build.VERSION.SDK_INT >= 23)
            result = ContextCompat.checkSelfPermission(activity, permission);

        // Returns true only when a request was dispatched. The Thread serves purely as a Runnable:
        // runOnUiThread calls its run method on the UI thread, and no new thread is started.
        if (result != PackageManager.PERMISSION_GRANTED) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    requestPermission(permission, deniedMessage);
                }

            });
            activity.runOnUiThread(thread);
            return true;
        }
        return false;
    }

    /**
     * The outcome arrives later in the activity's onRequestPermissionsResult with request code
     * 3223. This method returns before the user answers.
     */
    private static void requestPermission(final String permission,
                                          final String deniedMessage) {
        // this has be done in android 6 and above
        ActivityCompat.requestPermissions(activity, new String[]{permission},
                3223);
    }

    /**
     * Looks up the SIM country code once, caches it and returns it lower-cased, so a cached "US"
     * comes back as "us". With no current Unity activity it returns an empty string without
     * caching, so a later call tries again. If the lookup throws, the empty string is cached.
     */
    public static String GetCountry() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (deviceCountry == null) {
            String country = "";
            if (currentActivity == null) {
                Log.i(TAG, "Activity not set in getCountry");
                return country;
            }

            try {

                TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                country = tm.getSimCountryIso();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceCountry = country;
        }

        return deviceCountry.toLowerCase();
    }

    public static void ShareTo(final String appName, String text, String media) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, PLAY_WORD_ON);

        // An empty media path means a text-only share. Otherwise the path is sent as a file Uri
        // with type image/png, whatever the file's real format.
        if (!media.equals("")) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(media)));
            shareIntent.setType("image/png");
        } else
            shareIntent.setType("text/plain");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Targets a specific app only when one is named and installed; otherwise any app that
        // handles ACTION_SEND can receive the intent.
        if (!appName.equals("") && IsPackageInstalled(appName))
            shareIntent.setPackage(appName);

        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Something Went Wrong! please try again!",
                    Toast.LENGTH_LONG).show();
            Log.d(TAG, "ShareTo Failed: " + e);
        }
    }

    /**
     * Treats the NameNotFoundException from getPackageInfo as the not-installed signal. Needs
     * context set.
     */
    public static boolean IsPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimestamp() {
        // Integer division truncates to whole seconds, so 1500 ms gives 1.
        return getCurrentTimestampMs() / 1000;
    }

    /**
     * Writes content plus a line separator to internal storage and then to a copy in the external
     * files directory. The append flag decides whether each file is appended to or overwritten.
     * Also replaces the static context as a side effect.
     */
    public static void WriteToFile(Context context, final String content, final String FileName, boolean append) {
        try {
            setContext(context);
            String ipath = GetInternalPath() + "/";

            File f = new File(ipath, FileName);
            if (!f.isFile())
                f.createNewFile();

            PrintWriter writer = new PrintWriter(new FileWriter(f, append));
            writer.println(content);
            writer.close();

            String spath;
            try {
                // Asking for a typed external files directory named after the data directory
                // yields a path ending in "data". Dropping its last four characters leaves the
                // parent with a trailing slash, so .../files/data becomes .../files/.
                spath = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
                spath = spath.substring(0, spath.length() - 4);
                f = new File(spath, FileName);
                if (!f.isFile())
                    f.createNewFile();
                writer = new PrintWriter(new FileWriter(f, append));
                writer.println(content);
                writer.close();

            } catch (IOException e) // the external copy is optional
            {

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Throws if context has not been set.
     */
    public static String GetInternalPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    // search first in the internal, if not found, search in the external directory
    public static String ReadFileContents(Context context, String filePath, boolean isNative) {
        // Replaces the static context so that GetInternalPath resolves against the caller's
        // context.
        setContext(context);
        String fileContent = "";
        try {
            String ipath = GetInternalPath() + "/";
            File f = new File(ipath + filePath);

            // read from external directory if not in internal directory
            if (!f.exists()) {

                String spath = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
                spath = spath.substring(0, spath.length() - 4);
                // spath keeps its trailing slash, so plain concatenation with filePath gives a
                // valid path. The internal path gets its slash added explicitly above.
                f = new File(spath + filePath);
            }
            // When isNative is set, nothing is read and the empty string is returned.
            if (!isNative)
                try (Scanner scanner = new Scanner(f)) {
                    // The \A delimiter matches only at the start of input, so next returns the
                    // whole file as one token. An empty file makes next throw, and the generic
                    // catch turns that into an empty result.
                    fileContent = scanner.useDelimiter("\\A").next();
                }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileContent;
    }

    /**
     * Records a non-fatal report with Crashlytics, and the app keeps running.
     */
    public static void LogException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Returns 0 both when context is unset and when the lookup fails, so 0 cannot be told apart
     * from a real version code.
     */
    public static int GetVersionCode() {
        if (context == null) {
            Log.i(TAG, "Context not set in getVersionCode");
            return 0;
        }
        int result = 0;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogException(e);
        }
        return result;
    }

    public static boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. A null active
        // network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Writes the bytes to internal storage, then to the external files directory. Any existing
     * file is overwritten, because FileOutputStream truncates by default. Unlike in WriteToFile, a
     * failure in the external write is reported to Crashlytics, after the internal copy has
     * already been written.
     */
    public static void SaveFileAs(String fileName, byte[] file) {
        try {
            Log.d(TAG, "saving file " + fileName);
            String ipath = GetInternalPath() + "/";
            File f = new File(ipath + fileName);
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(file);
            fos.close();
            String spath;
            spath = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
            spath = spath.substring(0, spath.length() - 4);
            f = new File(spath + fileName);
            f.createNewFile();
            fos = new FileOutputStream(f);
            fos.write(file);
            fos.close();
        } catch (Exception ex) {
            LogException(ex);
            Log.e(TAG, "Failed to save fileName:" + fileName);
        }
    }

    /**
     * Fetches the system service on the first call and caches it. The channel is created only on
     * that first call and only on Android 8 and above, where notifications need a channel. It uses
     * the same string for id and name, at high importance.
     */
    public static NotificationManager GetNotificationManager(){
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        return notificationManager;
    }

    /**
     * Returns the text before the first space, so "first middle last" gives "first". A name with
     * no space comes back whole, and a leading space gives an empty string.
     */
    public static String GetFirstName(String fullName) {
        if (fullName == null ||fullName.isEmpty())    return "";
        return fullName.split(" ")[0];
    }

    // send a callback to unity with string parameter
    public static void SendCallbackToUnity(String objectName, String methodName, String parameter){
         // UnitySendMessage finds the object and method by name at run time and passes parameter
         // as the single string argument.
         UnityPlayer.UnitySendMessage(objectName , methodName ,parameter);
    }
}
