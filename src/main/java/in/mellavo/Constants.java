package in.mellavo;

// Class for maintaining gameId, TAG and other constants
public class Constants
{

    public static int GAME_ID = 20;
    public static String TAG = "WORDON";
    /**
     * Also used with a "notif_" prefix to name the quests notification data file.
     */
    public static String QUESTS_DATA = "wordon_quests.json";


}
