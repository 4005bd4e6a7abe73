package in.mellavo.pspn;

import android.content.Context;
import android.os.Environment;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import velvinix.Util;

/**
 * Data shared between the studio's games. Each game keeps its own in SHARED_DATA_FILE in its
 * external files folder, from which the others read it. Both calls come from the Flutter module,
 * so the bridge's activity is the context.
 */
public class XPromoUtil
{
	public static final String SHARED_DATA_FILE = "xpromo_shared.json";

	public static void shareDataBetweenGames(String allGamesData, String crossGameProgress)
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put("allGamesData", allGamesData);
			data.put("crossGameProgress", crossGameProgress);
			// SaveFileAs also writes the external copy, which is the one the other games read.
			Util.SaveFileAs(SHARED_DATA_FILE, data.toString().getBytes());
		}
		catch(Exception e)
		{
			Util.LogException(e);
		}
	}

	/**
	 * packagebundles and gameids are parallel comma lists. A game that isn't installed, or has
	 * shared nothing, is left out of the message.
	 */
	public static void gettingSharedData(String packagebundles, String gameids)
	{
		try
		{
			Context context = FlutterBridge.activity;
			// this game's external folder, found as velvinix.Util finds it
			String spath = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
			spath = spath.substring(0, spath.length() - 4);

			String[] bundles = packagebundles.split(",", -1);
			String[] ids = gameids.split(",", -1);
			JSONObject sharedData = new JSONObject();
			for (int i = 0; i < bundles.length; i++)
			{
				File f = new File(spath.replace(context.getPackageName(), bundles[i]) + SHARED_DATA_FILE);
				if (PSUtil.isAppInstalled(bundles[i]) && f.isFile())
					sharedData.put(ids[i], new JSONObject(new String(Files.readAllBytes(f.toPath()))));
			}

			JSONObject obj = new JSONObject();
			obj.put("route", "pspn");
			obj.put("controller", "quests");
			obj.put("action", "gettingSharedData");
			obj.put("data", sharedData);
			PSPNGameSpecific.sendDataToFlutterModule(obj.toString(), false);
		}
		catch(Exception e)
		{
			Util.LogException(e);
		}
	}
}
