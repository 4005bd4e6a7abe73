/*
 * Holds the app's shared compile-time constants: file names, preference and notification keys,
 * Unity callback object and method names, activity request codes, tracking event labels and server
 * base URLs. Util reads several of them for its log tag, share subject, notification channel and
 * image-pick request code.
 */
package velvinix;

public class Constants {
    public static final String TRACK_FIRST_LAUNCH_PII = "pii_first_launch";
    public static final String USER_DATA_FILE = "playerInfo2.txt";
    public static final int CLIENT = 0;
    public static final String PREF = "wordOnPrefs";
    public static final String GAMEID_TEXT = "gameId";
    public static final String IDENTIFIER = "in.mellavo.wordon";
    /**
     * Names a Unity object. UnitySendMessage, which Util.SendCallbackToUnity wraps, finds the
     * object and method by these strings at run time. They must match the Unity side exactly,
     * since a mismatch only shows up when no receiver is found.
     */
    public static final String UNITY_NATIVE_CALLBACK_MANAGER = "NativeCallbackManager";
    //  Unity callback methods
    public static final String METHOD_NOTIF_DATA_RECEIVER = "NotifDataReceiver";
    public static final String METHOD_INTERNET_CONNECTIVITY_CHANGED = "InternetConnectivityChangeDetected";
    public static final String METHOD_SET_LOCAL_NOTIFICATION_DATA = "SetLocalNotificationData";
    public static final String METHOD_HANDLE_DYNAMIC_LINK = "HandleDynamicLinkReceivedFromIntent";
    /**
     * Request codes for startActivityForResult. They must differ so onActivityResult can tell the
     * gallery pick from the crop result. Util.openGalleryForPermission uses the pick code.
     */
    public static final int ACTIVITY_FOR_RESULT_PICK_IMAGE = 101;
    public static final int ACTION_RESULT_CROP = 102;
    /**
     * Log tag used by every Log call in Util.
     */
    public static final String TAG = "WORDON";
    public static final int GAME_ID = 20;
    /**
     * Util.GetNotificationManager uses this single string as both the channel id and the
     * user-visible channel name on Android 8 and above.
     */
    public static final String NOTIFICATION_CHANNEL = "WordOn";
    public static final String LOCAL_NOTIF_TYPE_BOT_TURN = "botTurn";
    public static final String LOCAL_NOTIF_TYPE_FORFEIT1 = "forfeit1";
    public static final String LOCAL_NOTIF_TYPE_FORFEIT2 = "forfeit2";
    public static final String LOCAL_NOTIF_TYPE_GAME_OVER = "gameOver";
    public static final String TRACK_REMINDER = "reminder";
    public static final String TRACK_AUTO_FORFEIT = "auto_forfeit";
    public static final String SHARED_PREFERENCES_TAG = "wo_sp";
    // Dev & Staging
    public static final String PROD = "production";
    public static final String STAGING = "staging";

    public static final String GAME_SERVER_PROD = "https://game-studio.example:11010/rest";
    public static final String GAME_SERVER_STAGING = "https://game-studio.example:13010/rest";
    // tracking server
    public static final String TRACKING_SERVER = "https://game-studio.example:11000/rest";
    // Dev and staging
    public static final String ENV = STAGING;
    // Server url
    public static final String GAME_SERVER = GAME_SERVER_STAGING;
    public static final String TRACK_PLAYER = "player";
    public static final String TRACK_NUDGE = "nudge";
    public static final String PROFILE_PIC_TEMP = "mypic_temp.jpeg";
    public static final String DRAWABLE = "drawable";
    public static final String TRACK_PASS = "pass";
    public static final String TRACK_NEW_GAME = "new_game";
    public static final String TRACK_TURN = "turn";
    public static final String TRACK_IMAGE = "image";

    public static final String TRACK_K = "track_k";
    public static final String TRACK_PUSH = "push";
    public static final String TRACK_SENT = "sent";
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_DUMMY_REFID = "wo_refid";
    public static final String TRACK_LOCAL = "local";
    public static final String TRACK_TEXT = "text";
    public static final String TRACK_MP_BOT = "mp_bot";
    public static final String TRACK_NOT_SENT = "not_sent";
    public static final String TRACK_C = "track_c";
    public static final String TRACK_G = "track_g";
    /**
     * Standard campaign-tracking parameter names as they appear in campaign URL query strings.
     */
    public static final String KEY_UTM_SOURCE = "utm_source";
    public static final String KEY_UTM_MEDIUM = "utm_medium";
    public static final String KEY_UTM_CAMPAIGN = "utm_campaign";
    public static final String KEY_UTM_TERM = "utm_term";
    public static final String KEY_UTM_CONTENT = "utm_content";
    public static final String TRACK_O = "track_o";
    public static final String TRACK_END = "end";
    public static final String TRACK_P = "track_p";
    public static final String TRACK_F = "track_f";
    /**
     * Fixed subject line that ShareTo attaches as EXTRA_SUBJECT to every share.
     */
    public static final String PLAY_WORD_ON = "Play WordOn";
    // Track events
    public static final String NATIVE_TRACK_FILE = "trackdroid.dat";
    public static final int TRACK_MOD_VAL = 10000;
    public static final String FIREBASE_NOTIF_INFO_FILE = "firebaseInfo.dat";
    public static final String NOTIF_TYPE_LOCAL = "local";
    public static final String NOTIF_DATA_KEY = "data";
    public static final String NOTIF_TEXT = "notif";
    public static final String NOTIF_ICON_SMALL = "icon_small";
    public static final String NOTIF_ICON_LARGE = "icon_large";
    public static final String NOTIF_TYPE_KEY = "notifType";
}
