/*
 * Static device and app helpers for the game and Flutter layers. init stores the activity in both
 * the activity and context fields and hands it to FlutterBridge 1.5 s later; setContext can later
 * replace only context. Every helper that reads these fields depends on init having run first.
 * Some check for null and return a default such as 0, "" or "0" after a log line. Others,
 * including battery level, Android id, tablet check, installed-app lookup and game launch, use the
 * fields directly and expect them to be set.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import in.mellavo.Constants;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import java.util.List;

public class PSUtil 
{
    //========= these are static variables for method communication via java -> dart method ===========
    private static final String FLUTTER_ROUTE_NAME="psUtil";

    /**
     * Set by init and read by the UI, display, battery and country helpers.
     */
    private static Activity activity = null;
    /**
     * Same object as activity after init, but setContext can repoint it; getDeviceId,
     * getVersionCode, getAdvertiserId, isAppInstalled and launchAnotherGame read it.
     */
    private static Context context = null;
    private static boolean appPaused = false;
    private static boolean isMovingToGame = false;

    public static void init(Activity act)
    {
    	activity = act;
    	context = act;

    	// hand the activity to the flutter bridge after a short delay
    	new CountDownTimer(1500,1500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // Reads the static field when the timer ends, so if init runs twice within 1.5 s,
                // both timers hand over the newest activity.
                FlutterBridge.setActivity(activity);
            }

        }.start();
    }

    public static void setContext(Context con)
    {context = con;}

    public static boolean getAppPaused()
    { return appPaused;}

    //return value 0 to 100 of battery
    public static int getBatteryLevel() 
    {
    	// Stays -1 only if a branch below cannot set it.
    	int batteryLevel = -1;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
    	{
    		BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
    		// On API 21 and above this property is already a 0 to 100 percentage.
    		batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    	}
    	else //old devices
    	{
    		Intent intent =
    		new ContextWrapper(activity.getApplicationContext()).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    		// registerReceiver with a null receiver returns the last sticky battery intent; level
    		// 37 on scale 50 gives 37*100/50 = 74, and integer division truncates.
    		batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
		}

    	return batteryLevel;
    }

    //return the android id of the device
    public static String getAndroidId() 
    {
    	// Uses activity, unlike getDeviceId which uses context; the id is also written to the log.
    	String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.i(Constants.TAG, "Android id for user:" + id);
    	return id;
    }

    public static boolean isTablet() 
    {
    	DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each side is kept in fractional inches. For example, 1080/420 ≈ 2.57 and 2220/420 ≈ 5.29,
        // so the diagonal is ≈ 5.88, which is 5.7 or more and a tablet.
        double widthInches = (double) metrics.widthPixels / metrics.densityDpi;
        double heightInches = (double) metrics.heightPixels / metrics.densityDpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        // 5.7 inches is the only cut-off, and densityDpi is the density bucket, so the size is
        // approximate.
        if (diagonalInches >= 5.7)
            return true;
        else
            return false;
    }

    public static String getDeviceModel()
    {
    	return android.os.Build.MODEL;
    }

    public static String getCpuArch() 
    { 
    	return android.os.Build.CPU_ABI; 
    }
    
    public static int getRandomIntInRange(int min, int max)
	{ 
    	// Result lies in [min, max): for min 3 and max 7 it is 3 plus the floor of r*4, so 3 to 6,
    	// and max itself never comes back; equal bounds return min.
    	return (int)(Math.random() * (max - min)) + min;
    }

    public static long getCurrentTimestampMs()
    {
    	return System.currentTimeMillis();
    }
    
    public static long getCurrentTimestamp()
    { 
    	// Truncated to whole seconds, so 12345678 ms becomes 12345.
    	return getCurrentTimestampMs()/1000; 
    }
    
    public static int getSystemUpTime()
    { 
    	// Seconds since boot, including deep sleep; an int holds about 68 years of them.
    	return (int)(SystemClock.elapsedRealtime()/1000); 
    }

    public static boolean isSoundPlayable() 
    {
    	boolean soundPlayable = true;
    	try
    	{
	        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    		switch (am.getRingerMode())
    		{
    			case AudioManager.RINGER_MODE_SILENT:
    				soundPlayable = false;
    				break;
    			case AudioManager.RINGER_MODE_VIBRATE:
    				soundPlayable = false;
    				break;
    			case AudioManager.RINGER_MODE_NORMAL:
    				soundPlayable = true;
    				break;
    		}
    	}
    	catch(Exception e)
    	{

    	}
        // Any other ringer mode, or an exception while reading it, leaves the default true.
        return soundPlayable;
    }

    //check if cross app is installed or not
    public static boolean isAppInstalled(String uri) 
    {
    	// Each installed application's package name is compared exactly; on newer Android
    	// versions, package visibility rules can leave apps out of this list.
    	List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages)
		{
    		if(packageInfo.packageName.equals(uri))
   				return true;
		}
		return false;

	
    }

    public static void showMessage(String msg) 
    {
    	// The toast is built on the UI thread so callers on other threads can use it; with no
    	// activity or a finishing one, only a log line is written.
    	if ((activity != null) && (!activity.isFinishing()))
    	   	activity.runOnUiThread(() -> {
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			});
		else
			Log.i(Constants.TAG, "Activity not set in showMessage");
    }

    public static String getDeviceId()
    { 
    	// Returns "" when context is unset, otherwise the same secure Android id that getAndroidId
    	// reads.
    	String id = "";
    	        
    	if (context == null)
			Log.i(Constants.TAG, "Context not set in getDeviceId");
    	else
    		id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	
    	return id;
    }

    public static int getVersionCode()
    {
    
    	int code = 0;
    	if (context == null)
			Log.i(Constants.TAG, "Context not set in getVersionCode");
    	else
    	{
    		try
    		{
				// Integer versionCode; any lookup failure falls back to 0, the same value as an
				// unset context.
				code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch (Exception e)
			{
				code = 0;
			}
		}
    	return code; 
    }
    
    public static String getAdvertiserId()
    {
    	String id = "";
    	try 
    	{
		    // getAdvertisingIdInfo blocks on a service call and throws on the main thread; that
		    // and any other failure, including a null context, give "".
		    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		    id = adInfo.getId();
		} catch (Exception e) 
		{
		    id = "";
		} 
		return id;
    }
    
    public static String getAdjustId() 
    {
		// Returned straight from the attribution SDK, unchecked.
		return Adjust.getAdid();
    }

    public static String getOsVersion() { return android.os.Build.VERSION.RELEASE; }
    public static int getOsCode() { return android.os.Build.VERSION.SDK_INT; }
	public static int getDeviceWidth()
	{
		int width = 0;
		// Returns 0 until init has run; otherwise the width in pixels of the default display's
		// metrics.
		if (activity == null)
			Log.i(Constants.TAG, "Activity not set in getDeviceWidth");
		else
		{
			DisplayMetrics dm = new DisplayMetrics();
        	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        	width = dm.widthPixels;
    	}
    	return width;
	}
	
	public static int getDeviceHeight()
	{
		int height = 0;
		// Same rule as getDeviceWidth, for height.
		if (activity == null)
			Log.i(Constants.TAG, "Activity not set in getDeviceHeight");
		else
		{
			DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        height = dm.heightPixels;
    	}
    	return height;
	}
 
    public static String getBuildVersion()
    {
    	String version = "0";
    	if (activity == null)
			Log.i(Constants.TAG, "Activity not set in contactUs");
    	else
    	{
    		try
    		{
				// versionName string; "0" on a missing activity or a failed lookup.
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			}
			catch (Exception e)
			{
				version = "0";
			}
		}
    	return version; 
    }

    public static void showAlert(String title, String msg) 
    {
    	if ((activity != null) && (!activity.isFinishing()))
    	{
    		Log.i(Constants.TAG, "Showing Alert " + title + msg);
        	activity.runOnUiThread(new Runnable() 
        	{
        		@Override
        		public void run() 
        		{
        			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(msg)
						.setTitle(title)
						.setCancelable(true)
						.setPositiveButton("OK",
						(dialogInterface, i) -> dialogInterface.dismiss());
						AlertDialog dialog = builder.create();
						// A touch outside does not close the dialog, but back still does because
						// it is cancelable, and OK dismisses it.
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
        		}
        	});
    	}
		else
			Log.i(Constants.TAG, "Activity not set in showAlert");
    }

    public static String getCountry()
    {
    	String country = "";
    	if (activity == null)
			Log.i(Constants.TAG, "Activity not set in getCountry");
    	else
    	{
    		try
    		{
		    	TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		    	// SIM country ISO code; "" when no SIM gives one or on any exception.
		    	country = telephonyManager.getSimCountryIso();
		    }
		    catch(Exception e)
		    {
		    	country = "";
		    }
    	}
    	return country;
    }

    public static boolean isOnAnyAppActivity()
    {
    	// True if this class's flag or FlutterViewActivity's flag is set; neither is changed here.
    	return (isMovingToGame || FlutterViewActivity.isMovingToFlutter);
    }

    
    public static boolean launchAnotherGame(String uri) 
    {
    
    	// Returns null when the package is absent or has no launch activity, and the method then
    	// gives false without starting anything.
    	Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(uri);
		if (launchIntent != null)
		{
			context.startActivity(launchIntent);
			return true;
		}
		
		return false;
	
    }
}
