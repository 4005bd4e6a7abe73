package in.mellavo.pspn;

import in.mellavo.PSPNGameSpecific;

import org.json.JSONObject;

import velvinix.Util;

/**
 * Daily-quest notification data from the Flutter module, kept where the game reads its files.
 */
public class Quests
{
	public static void saveNotifData(int datetime, boolean autostart, boolean repeat)
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put("datetime", datetime);
			data.put("autostart", autostart);
			data.put("repeat", repeat);
			// PSPNGameSpecific.saveFileAs is a no-op here, so the game's own SaveFileAs writes both copies.
			Util.SaveFileAs(PSPNGameSpecific.QUESTS_NOTIF_DATA, data.toString().getBytes());
		}
		catch(Exception e)
		{
			Util.LogException(e);
		}
	}
}
