/*
 * Static facade for cross-game sharing, quest notifications and Flutter messages. Data-sharing
 * calls go straight to XPromoUtil, notification data to Quests, and Flutter messages to
 * FlutterBridge. The context, callback, file, message and exception hooks do nothing here. Local
 * storage always reports no value (null) and a failed save (false). onAppResume and onAppPause
 * each send a small JSON message to the quests controller on the "pspn" route, with action
 * gettingSharedData on resume and shareDataBetweenGames on pause.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;

import org.json.JSONObject;

public class PSPNGameSpecific
{
	public static final int GAME_ID = Constants.GAME_ID;

	public static final String TAG = Constants.TAG; //logging, toasts and alerts
	public static final String QUESTS_DATA = Constants.QUESTS_DATA;

	/**
	 * The quests file name with a "notif_" prefix, so with the current constant it is
	 * "notif_wordon_quests.json".
	 */
	public static final String QUESTS_NOTIF_DATA = "notif_"+Constants.QUESTS_DATA;

	public static void setContext(Context context)
	{
		// no-op
	}

	public static void sendJSCallBack(String curl, String data)
	{
		// no-op
	}

	public static void saveFileAs(String filename,byte[] data)
	{
		// no-op
	}

	public static void showMessage(String string)
	{
		// no-op
	}

	public static void logException(Exception e)
	{
		// no-op
	}

	public static void gettingSharedData(String packagebundles, String gameids)
	{
		XPromoUtil.gettingSharedData(packagebundles, gameids);
	}

	public static void shareDataBetweenGames(String allGamesData, String crossGameProgress)
	{
		XPromoUtil.shareDataBetweenGames(allGamesData, crossGameProgress);
	}

	public static void saveNotifData(int datetime, boolean autostart, boolean repeat)
	{
		Quests.saveNotifData(datetime,autostart,repeat);
	}

	public static String loadFromLocalStorage(String key)
	{
		// local storage is not used on this platform
		return null;
	}

	public static boolean saveToLocalStorage(String key, String value)
	{
		// local storage is not used on this platform
		return false;
	}

	//===== flutter integration ========
	public static void sendDataToFlutterModule(final String data, final boolean shouldRecreateViewController)
	{
		FlutterBridge.sendDataToFlutterModule(data, shouldRecreateViewController);
	}
	public static void sendDataToFlutterModule(final String data, final boolean shouldRecreateViewController, final boolean shouldDestroyOldActivity)
	{
		FlutterBridge.sendDataToFlutterModule(data, shouldRecreateViewController,shouldDestroyOldActivity);
	}
	
	//========= notify flutter quests module about app resume / pause
	public static void onAppResume()
	{ 
		// put with non-null string keys and string values does not throw, so the empty catch only
		// satisfies the checked JSONException and the message is always complete.
		JSONObject obj = new JSONObject();
		try 
		{
			obj.put("route", "pspn");
			obj.put("action", "gettingSharedData");
			obj.put("controller", "quests");
		}catch(Exception e) {}
		// Both the recreate and destroy-old-activity flags are passed as false.
		FlutterBridge.sendDataToFlutterModule(obj.toString(), false,false);
	}
	public static void onAppPause()
	{
		JSONObject obj = new JSONObject();
		try 
		{
			obj.put("route", "pspn");
			obj.put("action", "shareDataBetweenGames");
			obj.put("controller", "quests");
		}catch(Exception e) {}
		// Same call as on resume; only the action value differs.
		FlutterBridge.sendDataToFlutterModule(obj.toString(), false,false);
	}
}
