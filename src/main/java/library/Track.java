/*
 * Records analytics events and sends them to a tracking server through a `Controller` over HTTP.
 * Each event becomes one colon-separated entry ending in a caret. It is sent at once when the
 * network is up; otherwise it is kept in memory and appended to the file trackdroid.dat. `Track`
 * is a lazily built singleton that needs the static context set first. Setting the context loads
 * the stored entries and sends them as one batch. Events that arrive before a tracking id exists
 * wait in `pendingLaunchTracking` until `ClearExistingTrackings` replays them.
 */
package library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import velvinix.Constants;
import velvinix.Util;

public class Track {
	
	/**
	 * Sent as "c" and "a" in every request body, and matched against the action that `respHandler`
	 * receives.
	 */
	static final String controller = "track";
	static final String action = "sync";
	public static final String DATA = "data";
	public static final String TRACKID = "trackId";
	/**
	 * Shared static state: `user` is refreshed on every event, and `trackController` is built by
	 * the constructor or lazily in `trackCounterImmediate`.
	 */
	public static User user = null;
	public static Track track = null;
	public static Context context = null;
	public static Controller trackController = null;
	private static boolean attemptImmediateSync = false;
	
		/**
		 * Entries not yet delivered, one string per event. Iterating this copy-on-write list walks
		 * a snapshot, so an entry added while a sync loop runs is not seen by that loop.
		 */
		private static CopyOnWriteArrayList<String> trackingData = new CopyOnWriteArrayList<String>();
		private static int trackingIndex = 0;

	/**
	 * Each inner list holds nine sanitized fields in the order key, part, category, option, form,
	 * group, state, extra, opponentId, matching the indices that `ClearExistingTrackings` reads.
	 */
	static ArrayList<ArrayList<String>> pendingLaunchTracking = new ArrayList<>();	
	private long lastSync = 0;
	private int versionCode = 0;
	private int origin = 0;
		
	/**
	 * Failures from `User.get` are logged and swallowed, which can leave `trackController` unset
	 * until the first event creates it.
	 */
	private Track() {
		try {
			user = User.get();
			trackController = new Controller("https://tracking.example:11000/rest", context);
		} catch(Exception e) {
			Log.i("WORDON", "No tracking data yet");
			Util.LogException(e);
		}
	}

	/**
	 * Throws until `setContext` has supplied a context; the first successful call builds the
	 * instance and loads stored entries from the file.
	 */
	public static Track get() throws Exception {
		if (context == null) {
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}

		if (null == track) {
			track = new Track();
			track.load();
		}

		return track;
	}

	/**
	 * Storing the context first is required, because `get` throws without it; the flush then sends
	 * whatever earlier offline events left in the file.
	 */
	public static void setContext(Context con) {
		context = con;
		try {
			get().SyncPendingImmediateTracking();
		} catch (Exception e) {
			Util.LogException(e);
		};
	}
	
	public static boolean attemptSync() {
		return attemptImmediateSync;
	}
		
	private static void setAttemptSync(boolean data) {
		attemptImmediateSync = data;
	}
	
	public long getLastSync() {
		return lastSync;
	}
	
	public int getNumEntries() {
		return trackingData.size();
	}
	
	/**
	 * Each newline-separated line of trackdroid.dat becomes one entry; `StringTokenizer` skips
	 * empty lines, and a missing file is only logged.
	 */
	private void load() {
		try {
			String trackingDataStr = Util.ReadFileContents(context, "trackdroid.dat", false);
			
			StringTokenizer st = new StringTokenizer(trackingDataStr, "\n");
			while(st.hasMoreTokens()) {					
					trackingData.add(st.nextToken());
			}
			
		} catch (Exception e) {
			Util.LogException(e);
		}
	}
	
	public boolean save() {
		return true;
	}
	
	public int getVersionCode() {
		// Zero means "not read yet", so a failed lookup stays at zero and is retried on the next
		// call.
		if (versionCode == 0) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				
			} catch (Exception e) {
				
				versionCode = 0;
			}
		}
		
		return versionCode;
	}
	
	
	/**
	 * Null and empty both become "", and every character other than a letter, digit, underscore or
	 * dot becomes "-", so "a:b^c" turns into "a-b-c" and cannot break the ":" and "^" framing of
	 * an entry.
	 */
	private static String sanitizeTrackingFields(String input){	
    	if (input == null){
    		input = "" ;
    	}else if (input.isEmpty()){
    		input = "" ;
    	}
        return input.replaceAll("[^a-zA-Z0-9_.]","-");    	
    }
	
	/**
	 * Replays queued events through `trackCounterImmediate` once a tracking id is expected to
	 * exist, then empties the queue.
	 */
	public static void ClearExistingTrackings(){
		
		String part,category,option,form,group,state,extra,opponentId,key;         
		Log.d("WORDON", "Call for clearing existing trackings");
		for (ArrayList<String> fields : pendingLaunchTracking) {
			key = fields.get(0);part = fields.get(1);category = fields.get(2); option = fields.get(3); form = fields.get(4); 
			group = fields.get(5);state = fields.get(6); extra = fields.get(7);opponentId = fields.get(8);
		     trackCounterImmediate(key,part,category,option,form,group,state,extra,opponentId);
		}
		pendingLaunchTracking.clear();
	}		
	
	public static void trackCounterImmediate(String key, String part, String category, String option, String form, String group, 
			String state, String extra, String opponentId) 
	{
		try {
			HashMap<String, String> postdata = new HashMap<String, String>();
			JSONObject mainData = new JSONObject();
			mainData.put("c", controller);
			mainData.put("a", action);

			// Fetched on each event because `User.get` re-reads the user file, so a newly assigned
			// tracking id is picked up.
			user = User.get();
			
			JSONObject trobj = new JSONObject();
			
			String rid = user.getTrackingId() + "";

			key 	  = sanitizeTrackingFields(key);
			part	  = sanitizeTrackingFields(part);
			category  = sanitizeTrackingFields(category);
			option 	  = sanitizeTrackingFields(option);
			form 	  = sanitizeTrackingFields(form); 
			group 	  = sanitizeTrackingFields(group); 
			state 	  = sanitizeTrackingFields(state); 
			extra 	  = sanitizeTrackingFields(extra);
			opponentId = sanitizeTrackingFields(opponentId);

						
			String seperator1  = ":";
			String seperator2  = "^";


			// An empty id queues the event for later, unless the key is "pii_first_launch", which
			// goes out at once under the id "wo_refid".
			if (("").equals(rid) && (!key.equals("pii_first_launch"))) {
				Log.e("WORDON","no rid has been assigned");
				ArrayList<String> fields = new ArrayList<>();
				fields.add(key);fields.add(part);fields.add(category);
				fields.add(option);fields.add(form);fields.add(group);
				fields.add(state);fields.add(extra);fields.add(opponentId);
				pendingLaunchTracking.add( fields) ;
				Log.e("WORDON","Not sending tracking, no refid assigned currently");
				return;				
			}
			if (("").equals(rid)){
				rid = "wo_refid";					
			}
			Log.d("WORDON", "User refid = " +rid);     

			// Twelve values, each followed by ":", then a closing "^". For example, rid "r1", key
			// "k", with other fields empty, gives "r1:k:::::::42:T:::^". The caret marks where one
			// entry ends when several are joined in a batch.
			String trackingEntry = rid +   seperator1 + 
					key        + seperator1 + 
					part       + seperator1 + 
					category   + seperator1 + 
					option     + seperator1 + 
					form       + seperator1 + 
					group      + seperator1 + 
					state      + seperator1 + 
					Util.GetVersionCode()+ seperator1 + 
					Util.getCurrentTimestamp()+ seperator1 + 
					opponentId + seperator1 + 
					extra + seperator1 + 
					seperator2 ;
		
			trobj.put("tid", "1");
			trobj.put("gid", Constants.GAME_ID + "");
			trobj.put("cli", Constants.CLIENT + "");
			
			trobj.put("ori", "1");
			trobj.put("rid", rid);
			trobj.put("gps", user.getPsId());

			trobj.put("tr", trackingEntry);
			mainData.put("d", trobj);

			postdata.put("data", mainData.toString());
			
			// Covers the case where the constructor never ran or failed before creating the
			// controller.
			if (trackController == null) {
				trackController = new Controller("https://tracking.example:11000/rest", context);
			}
			if (Util.IsNetworkAvailable()) 
			{
				trackController.sendHttpRequest(controller, action, postdata, false, "");
			}
			else {
				// Offline events are not lost; they wait in the list and file for
				// `SyncPendingImmediateTracking`.
				StoreTracking(trackingEntry);								
			}
		} catch (Exception e) {
			Util.LogException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to the in-memory list and to the file (append flag true), keeping the two in step
	 * for the next batch.
	 */
	private static void StoreTracking(String trackingData) {
		Track.trackingData.add(trackingData);
		Util.WriteToFile(context,trackingData, "trackdroid.dat", true);

	}
	
		/**
		 * Sends every stored entry joined into one "tr" value, relying on each entry's trailing
		 * "^" to keep them apart. An empty list returns without touching the network.
		 */
		public void SyncPendingImmediateTracking() 
		{
			if (trackingData.isEmpty() == true){
				return;
			}
			try {
				HashMap<String, String> postData = new HashMap<String, String>();
				JSONObject mainData = new JSONObject();
				mainData.put("c", controller);
				mainData.put("a", action);
				
				JSONObject trobj = new JSONObject();
				
				trobj.put("tid", "1");
				trobj.put("gid", Constants.GAME_ID + "");
				trobj.put("cli", Constants.CLIENT + "");
				
				trobj.put("ori", "1");
				trobj.put("rid", user.getTrackingId() +"");
				trobj.put("gps", user.getGpsid() +"");

				StringBuilder sb = new StringBuilder();				
				for (String entry : trackingData)
					sb.append(entry);
				trobj.put("tr", sb.toString());
				mainData.put("d", trobj);
				postData.put("data", mainData.toString());	
				trackController.sendHttpRequest(controller, action, postData, false, "");				
				// Entries sent while online leave the list and the file, so no later sync sends
				// them again; offline they stay for the next one.
				if (Util.IsNetworkAvailable()) {
					trackingData.clear();
					Util.WriteToFile(context, "", "trackdroid.dat", false);
				}

			} catch (Exception e) {
				Util.LogException(e);
				e.printStackTrace();
			}	
		}	
		
	/**
	 * Advances a wrapping counter; with `TRACK_MOD_VAL` of 10, the values run 1 through 9 and then
	 * 0.
	 */
	private static int getNextTrackingIndex() {
		trackingIndex++;
		trackingIndex %= Constants.TRACK_MOD_VAL;
		return trackingIndex;
	}
	
	/**
	 * Only logs; a successful sync changes no state here.
	 */
	public static void respHandler(String action, JSONObject data, boolean isFromCache) 
	{

		if (action.equals(Track.action)) 
		{	 		
			Log.d("WORDON","track sync succesfull" );

		}else {
			Log.i("WORDON", "Unknown action received from server.Action:" + action + ";Data:" + data);
		}
		
	}

	public void syncPendingTracking(boolean executeRightNow, boolean createNewObject) {
	}

	public void syncTracking() {
		syncPendingTracking(false, false);
	}
	
	
	/**
	 * Accepts two payload shapes. One carries "notifType":"local" and a "notif" name; the other
	 * carries six track_ fields that map directly onto the event. Blank input is ignored, unknown
	 * notif names send nothing, and a missing key makes `getString` throw, so nothing is sent.
	 */
	public static void SendNotificationClickTracking(String json){
		try{
			String trackK,trackP,trackC,trackO,trackF,trackG;
			json = json.trim();
			if(json.equals("")){
				return;
			}
			JSONObject trackObj = new JSONObject(json);
 
			if(trackObj.has("notifType")){
				String notifType = trackObj.getString("notifType");
				if(notifType.equals("local")){
					String notifAction = trackObj.getString("notif");
					if(notifAction.equals("forfeit1")){
						String gameId = trackObj.getString("gameId");
						trackCounterImmediate("local", "click", gameId, "reminder", "", "", "", "", "");
					}else if(notifAction.equals("forfeit2")){
						trackCounterImmediate("local", "click", "","reminder", "", "", "", "", "");
					}else if(notifAction.equals("botTurn")){
						String gameId = trackObj.getString("gameId");
						trackCounterImmediate("local", "click", gameId,"turn", "mp_bot", "", "", "", "");
					}else if(notifAction.equals("gameOver")){
						trackCounterImmediate("local", "click", "", "auto_forfeit", "", "", "", "", "");
					}
				}				
			}
			else{
				trackK = trackObj.getString("track_k");
				trackP = trackObj.getString("track_p");
				trackC = trackObj.getString("track_c");
				trackO = trackObj.getString("track_o");
				trackF = trackObj.getString("track_f");
				trackG = trackObj.getString("track_g");				
				trackCounterImmediate(trackK,trackP,trackC,trackO,trackF,trackG,"","","");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Util.LogException(e);
		}		
	}
	
	/**
	 * Uses the stored campaign values as the event fields, each "" when absent. `gameId` goes in
	 * as the state and "0" as extra. This needs `context` to be set beforehand.
	 */
	public static void FireInstallTracking(String gameId) { 
		SharedPreferences sp = context.getSharedPreferences("wordOnPrefs", 0);
		String part = sp.getString("utm_source", "");
		String category = sp.getString("utm_medium", "");
		String option = sp.getString("utm_term", "");
		String form = sp.getString("utm_content", "");
		String group = sp.getString("utm_campaign", "");
		trackCounterImmediate("install",part,category,option,form,group,gameId,"0",""); 
		
	}
}
