/*
 * Holds the player's identifiers as a lazily created singleton, read from the file
 * playerInfo2.txt. Every `get()` re-reads the file and overwrites any field whose key appears, so
 * values written to the file later are picked up. The id getters fall back in a chain: the sync id
 * and tracking id fall back to `refId`, and `gpsid` falls back to the tracking id. `setContext`
 * must be called before `get`.
 */
package library;

import android.content.Context;
import android.util.Log;

import velvinix.Util;

public class User {

    private static Context context = null;
    private static User user = null;

    private String refId = "";
    private String syncId = "";
    private String xpromoId = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    private String curDevice = "";
    private String deviceHash = "";
    private String infoHash = "";
    private String created = "";
    private String gameUserInfoHash = "";
    private String xpromoHash = "";
    private String trackingId = ""; 
    private String gpsid = "";

	private User() {
	}
	
	public static User get() throws Exception {
		if (context == null) {
			throw new Exception("User context must be initialized before asking for user object.");
		}
		
		if (null == user) {
			user = new User();
		}

		user.load();
		
		return user;
	}
	
	public static void setContext(Context con) {
		context = con;
	}

	private boolean load() {
		try {
			String userData = Util.ReadFileContents(context, "playerInfo2.txt", false);
			if("".equals(userData)){Log.e("WORDON","no data in user file");}
			// The file holds comma-separated key:value pairs. For "refId:abc,bad,x:y:z", only
			// refId is set, because a pair with no colon or with two colons is skipped.
			String[] data = userData.split(",");
			
			String[] kv;
			for (int i = 0; i < data.length; i++) {
				kv = data[i].split(":");
				if (kv.length == 2) {
					if ("refId".equals(kv[0])) {
						refId = kv[1];
					} 
					else if ("name".equals(kv[0])) {
						name = kv[1];
					} else if ("email".equals(kv[0])) {
						email = kv[1];
					} else if ("gender".equals(kv[0])) {
						gender = kv[1];
					} else if ("infoHash".equals(kv[0])) {
						infoHash = kv[1];
					} else if ("created".equals(kv[0])) {
						created = kv[1];
					} else if("trackingRefId".equals(kv[0])) {
						trackingId = kv[1];
					}
					else if ("gpsid".equals(kv[0])) {
						gpsid = kv[1];
					} else if ("gi".equals(kv[0])) {
						gameUserInfoHash = kv[1];
					} else if ("syncId".equals(kv[0])) {
						syncId = kv[1];
					} else if ("xpromoId".equals(kv[0])) {
						xpromoId = kv[1];					
					} else if ("xh".equals(kv[0])) {
						xpromoHash = kv[1];
					}
				}
			}
		
		} catch(Exception e) {
			Log.i("WORDON", "No data for user yet.");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the sync id, which is `refId` only when no sync id has been loaded.
	 */
	public String getRefId() {
		return getSyncId();
	}

	/**
	 * An empty `refId` triggers another read of the file before returning.
	 */
	public String getPsId() {
		if(refId == null|| refId == "")
		this.load(); 
		return refId;
	}

	/**
	 * Prefers the loaded sync id and otherwise returns `refId` through the static `user` instance.
	 */
	public String getSyncId() {
		String psid = user.getPsId();
		if (syncId.isEmpty() == false && syncId != null){
			return syncId;
		}
		return psid;
	}
	
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getFbid() {
		return fbid;
	}
	
	public String getCurDevice() {
		return curDevice;
	}

	public String getDeviceHash() {
		return deviceHash;
	}

	public String getInfoHash() {
		return infoHash;
	}
	
	public String getGameUserInfoHash(){
		return gameUserInfoHash;
	}

	public String getCreated() {
		return created;
	}
	
	
	public String getTrackingId() {
		String psid = user.getPsId();
		if (trackingId.isEmpty() == false && trackingId != null){
			return trackingId;
		}
		return psid;
	}
	
	/**
	 * With `gpsid` and `trackingId` both empty and `refId` set to "abc", the result is "abc".
	 */
	public String getGpsid() {
		if (gpsid.isEmpty() == false) {
			return gpsid;
		} else 
		return user.getTrackingId();
	}
	
	/**
	 * Builds syncId_orderId_timestamp, using "unknown" as the id when no `User` has been created
	 * yet. For example, order 17 gives "abc_17_" followed by the current timestamp.
	 */
	public static String getPurchaseToken(int UnityOrderId) {
 
		String mellaVoIdOrSyncId = "unknown"; 
		if(user != null){
			mellaVoIdOrSyncId = user.getSyncId();
		}
		return mellaVoIdOrSyncId+"_"+String.valueOf(UnityOrderId)+"_"+ Util.getCurrentTimestamp(); 
	}
}
