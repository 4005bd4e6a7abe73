/*
 * Receives Firebase data messages, queues them, and hands each one either to the running Unity
 * game or to a system notification. onMessageReceived sets the shared contexts, appends the
 * message to a static queue and starts draining it unless a drain is already running, as flagged
 * by the static consumingData. ConsumeMessage copies the data map into a JSONObject. When the
 * Unity activity is visible, that JSON goes to the game through UnitySendMessage; otherwise it is
 * written to a file and CheckAndShowNotif picks one of four builders by which data key is present.
 * Each builder parses a nested JSON string, fills a click Bundle with routing and tracking extras,
 * posts notification 0 and records a sent or not_sent counter.
 */
package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import library.Track;
import library.User;

import org.json.JSONObject;

import velvinix.Util;

public class MellaVoFirebaseMessaging extends FirebaseMessagingService
{
    /**
     * Notification title shared by all four builders. The three texts below hold a %NAME%
     * placeholder, which is replaced with what Util.GetFirstName returns for the other player's
     * name.
     */
    private final static String NOTIF_TITLE = "WordOn";
    private final static String MOVE_GAME_NOTIF_TEXT = "%NAME% has played their turn.";
    private final static String START_GAME_NOTIF_TEXT = "%NAME% started a game with you. Play your turn!";
    private final static String GAME_OVER_NOTIF_TEXT = "Your game just ended with %NAME%. Rematch Now";

    /**
     * Keys read inside the nested payload JSON. nm is read only from the pm and opm player-meta
     * objects; the rest are read at the payload's top level.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NAME = "nm";
    private static final String KEY_ROUND_NO = "rn";
    private static final String KEY_LWP = "lwp";
    private static final String KEY_LWRP = "lwrp";
    private static final String KEY_PLAYER_ID = "pid";
    /**
     * Top-level data-message keys. CheckAndShowNotif tests them in this order, so a message
     * carrying several of them is handled only as the first one present.
     */
    private static final String KEY_NUDGE_DATA = "nudgeData";
    private static final String KEY_MOVE_DATA = "moveData";
    private static final String KEY_START_GAME_DATA = "startGameData";
    private static final String KEY_GAME_OVER_DATA = "gameOverData";

    /**
     * gameId is read only by the nudge payload, while the other payloads give the game id under
     * "id". pm and opm hold JSON strings that are parsed a second time.
     */
    private static final String KEY_GAME_ID = "gameId";
    private static final String KEY_OPPONENT_PLAYER_META = "opm";
    private static final String KEY_PLAYER_META = "pm";

    /**
     * Click-Bundle keys under which the game id is stored; each builder chooses one of them, and
     * the move builder chooses by round number.
     */
    private static final String KEY_SHOW_HOME_SCREEN = "showHomeScreen";
    private static final String KEY_SHOW_GAMEBOARD = "showGameboard";
    /**
     * Static, so it is shared by every service instance, and created lazily on the first message.
     * ConcurrentLinkedQueue allows adds and polls from different threads without extra locking.
     */
    private static Queue<RemoteMessage> firebaseQueue = null;
    /**
     * True while ConsumeMessage runs. A message added during that time is not drained from
     * onMessageReceived; it is picked up by the ConsumeFromQueue call at the end of
     * ConsumeMessage.
     */
    private static boolean consumingData = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
	{
        Log.d("WORDON","onMessage Received");
        super.onMessageReceived(remoteMessage);
        // Util, User and Track need a context before ConsumeMessage reads the user, writes files or
        // tracks, as Android may start this service in a process where the game never ran.
        SetContext();
        Log.i("WORDON", "Firebase data " + remoteMessage.getData().toString());

        if( firebaseQueue == null ){
            firebaseQueue = new ConcurrentLinkedQueue<RemoteMessage>();
        }

        firebaseQueue.add(remoteMessage);

        if( !consumingData ) {
            ConsumeFromQueue();
        }

    }

    /**
     * Takes one message from the head of the queue. ConsumeMessage calls back here when it
     * finishes, so the two alternate until poll returns null on an empty queue.
     */
    public void ConsumeFromQueue() {
        RemoteMessage remoteMessage = firebaseQueue.poll();

        if( remoteMessage != null ) {
            ConsumeMessage(remoteMessage);
        }
    }

    public void ConsumeMessage( RemoteMessage remoteMessage ) {
        consumingData = true;

        try{
            JSONObject data = new JSONObject();
            Map<String, String> res = remoteMessage.getData();
            // Every value is stored as a JSON string, so nested payloads such as moveData stay
            // strings here and are parsed again by the builders.
            for( String key : res.keySet() ) {
                data.put( key , res.get(key).toString() );
            }


            String gameData = data.toString();

            // While the game is on screen it receives the raw JSON and no system notification is
            // posted. Otherwise the JSON is written to firebaseInfo.dat before the notification is
            // built.
            if(UnityPlayerActivity.isVisible )
            {
                UnityPlayer.UnitySendMessage("NativeCallbackManager", "NotifDataReceiver", gameData );       
            }    
            else
            {
                Util.WriteToFile(this, gameData, "firebaseInfo.dat", true);
                CheckAndShowNotif(data);  
            }
        }
        catch(Exception e){
            // Failures, including JSON errors thrown by CheckAndShowNotif, are only printed, so
            // the flag reset and the next poll below still run.
            e.printStackTrace();
        }

        // Cleared before polling again so that the flag reads false once the queue is empty.
        consumingData = false;

        ConsumeFromQueue();
    }

    void SetContext() {
        Util.setContext(this);
        User.setContext(this);
        Track.setContext(this);
    }



    /**
     * A payload with none of the four keys posts nothing. JSON errors from getString propagate to
     * ConsumeMessage, while errors inside a builder are caught by that builder.
     */
    public void CheckAndShowNotif(JSONObject data) throws Exception
    {
        if( data.has(KEY_NUDGE_DATA) ){
            String notifText = data.getString(KEY_NUDGE_DATA);
            CheckAndShowNudgeNotif(notifText);   
        }
        else if( data.has(KEY_MOVE_DATA) ){
            String notifText = data.getString(KEY_MOVE_DATA);
            CheckAndShowMoveNotif(notifText);   
        }
        else if( data.has(KEY_START_GAME_DATA) ){
            String notifText = data.getString(KEY_START_GAME_DATA);
            CheckAndShowStartGameNotif(notifText);
        }
        else if( data.has(KEY_GAME_OVER_DATA) ){
            String notifText = data.getString(KEY_GAME_OVER_DATA);
            CheckAndShowGameOverNotif(notifText);
        }
    }

    /**
     * The nudge payload carries gameId and message. The message is shown verbatim, and the id is
     * stored under showGameboard.
     */
    private void CheckAndShowNudgeNotif( String data )
    {
        try
        {
            Bundle clickBundle = new Bundle();
            JSONObject jObj = new JSONObject(data);

            String track_c = jObj.getString(KEY_GAME_ID);
            String notifText = jObj.getString(KEY_MESSAGE);

            clickBundle.putString(KEY_SHOW_GAMEBOARD, track_c );

            // Tracking extras ride on the click Bundle. Every builder sets the same six keys; only
            // track_o changes to name the notification type.
            clickBundle.putString("track_k", "push");
            clickBundle.putString("track_p", "click");
            clickBundle.putString("track_c", track_c);
            clickBundle.putString("track_o", "nudge");
            clickBundle.putString("track_f", "player");
            clickBundle.putString("track_g", "text");


            Resources res = this.getResources();
            // The large icon is looked up by resource name at run time in this app's package.
            Bitmap largeIcon = BitmapFactory.decodeResource(res,res.getIdentifier("icon_large", "drawable", this.getPackageName()));

            Notification notif = NotificationBuilder.CreatePushTextNotif(this, 0, NOTIF_TITLE , notifText,
                    notifText, "in.mellavo.wordon", "icon_small", largeIcon,-1, true, true, true, clickBundle);

            // Every builder posts with id 0, so a new notification replaces the one still showing.
            Util.GetNotificationManager().notify(0, notif);

            SendPushNotifSentTracking( track_c, "nudge", "text" );

        }
        catch( Exception e ) {
            e.printStackTrace();
            Util.LogException(e);

            // The not_sent counter carries an empty game id, because the failure may come before
            // track_c was read.
            Track.trackCounterImmediate("push", "not_sent", "", "nudge", "player", "text","","","");
        }
    }

    private void CheckAndShowMoveNotif( String data )
    {
        try
        {
            // Placeholder value; both branches below overwrite it.
            String track_o = "pass";
            Bundle clickBundle = new Bundle();
            JSONObject jObj = new JSONObject( data ); 

            String track_c = jObj.getString( KEY_ID );

            User user = User.get();
            String refId = user.getRefId();

            String playerMeta = jObj.getString( KEY_PLAYER_META );
            String oppPlayerMeta = jObj.getString( KEY_OPPONENT_PLAYER_META );

            JSONObject jObjPlayerMeta = new JSONObject( playerMeta );
            JSONObject jObjOppPlayerMeta = new JSONObject( oppPlayerMeta );

            String name;

            // The name comes from opm when pid equals the local user's refId, and from pm
            // otherwise. For example, refId "u1" with pid "u1" shows opm's nm, and pid "u2" shows
            // pm's nm.
            if( refId.equals(jObj.getString(KEY_PLAYER_ID)) )
            {
                name = jObjOppPlayerMeta.getString( KEY_NAME );
            }
            else{
                name = jObjPlayerMeta.getString( KEY_NAME );
            }

            // A round number above 0 stores the id under showGameboard; 0 or a negative number
            // stores it under showHomeScreen.
            int rn = jObj.getInt( KEY_ROUND_NO );
            if( rn > 0 ) {
                clickBundle.putString(KEY_SHOW_GAMEBOARD, track_c );
            }
            else{
                clickBundle.putString(KEY_SHOW_HOME_SCREEN, track_c );                   
            }

            clickBundle.putString("track_k", "push");
            clickBundle.putString("track_p", "click");
            clickBundle.putString("track_c", track_c);


            String lwp = jObj.getString(KEY_LWP);
            String lwrp = jObj.getString(KEY_LWRP);

            // The move counts as a pass only when lwp is empty and lwrp is "-1". Any other pair,
            // for example lwp "" with lwrp "2", is tracked as turn.
            if (lwp.equals("") && lwrp.equals("-1")) {
                track_o = "pass";
                clickBundle.putString("track_o", "pass");
            }
            else{
                track_o = "turn";
                clickBundle.putString("track_o", "turn");
            }

            clickBundle.putString("track_f", "player");
            clickBundle.putString("track_g", "text");



            String notifText = MOVE_GAME_NOTIF_TEXT.replace( "%NAME%", Util.GetFirstName(name) );

            Resources res = this.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res,res.getIdentifier("icon_large", "drawable", this.getPackageName()));

            Notification notif = NotificationBuilder.CreatePushTextNotif(this, 0, NOTIF_TITLE , notifText,
                    notifText, "in.mellavo.wordon", "icon_small", largeIcon,-1, true, true, true, clickBundle);


            Util.GetNotificationManager().notify(0, notif);
            SendPushNotifSentTracking(track_c, track_o, "text" );
        }
        catch( Exception e ) {
            e.printStackTrace();
            Util.LogException(e);
            // The failure counter reports turn even when the move being handled was a pass.
            Track.trackCounterImmediate("push", "not_sent", "", "turn", "player", "text","","","");
        }
    }

    /**
     * Uses the same pm/opm name choice as the move builder, and always stores the id under
     * showHomeScreen.
     */
    private void CheckAndShowStartGameNotif( String data )
    {
        try
        {
            Bundle clickBundle = new Bundle();
            JSONObject jObj = new JSONObject(data); 

            String track_c = jObj.getString( KEY_ID );

            User user = User.get();
            String refId = user.getRefId();

            String playerMeta = jObj.getString( KEY_PLAYER_META );
            String oppPlayerMeta = jObj.getString( KEY_OPPONENT_PLAYER_META );

            JSONObject jObjPlayerMeta = new JSONObject( playerMeta );
            JSONObject jObjOppPlayerMeta = new JSONObject( oppPlayerMeta );

            String name;

            if( refId.equals(jObj.getString(KEY_PLAYER_ID)) )
            {
                name = jObjOppPlayerMeta.getString( KEY_NAME );
            }
            else{
                name = jObjPlayerMeta.getString( KEY_NAME );
            }

            String notifText = START_GAME_NOTIF_TEXT.replace( "%NAME%", Util.GetFirstName(name) );

            clickBundle.putString(KEY_SHOW_HOME_SCREEN, track_c);

            clickBundle.putString("track_k", "push");
            clickBundle.putString("track_p", "click");
            clickBundle.putString("track_c", track_c);
            clickBundle.putString("track_o", "new_game");
            clickBundle.putString("track_f", "player");
            clickBundle.putString("track_g", "text");


            Resources res = this.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res,res.getIdentifier("icon_large", "drawable", this.getPackageName()));

            Notification notif = NotificationBuilder.CreatePushTextNotif(this, 0, NOTIF_TITLE , notifText,
                    notifText, "in.mellavo.wordon", "icon_small", largeIcon,-1, true, true, true, clickBundle);


            Util.GetNotificationManager().notify(0, notif);

            SendPushNotifSentTracking(track_c, "new_game", "text" );
        }
        catch( Exception e ) {
            e.printStackTrace();
            Util.LogException(e);
            Track.trackCounterImmediate("push", "not_sent", "", "new_game", "player", "text","","","");
        }
    }

    /**
     * Uses the same pm/opm name choice, and stores the id under showGameboard.
     */
    private void CheckAndShowGameOverNotif( String data )
    {
        try
        {
            Bundle clickBundle = new Bundle();
            JSONObject jObj = new JSONObject(data); 

            String track_c = jObj.getString( KEY_ID );

            User user = User.get();
            String refId = user.getRefId();

            String playerMeta = jObj.getString( KEY_PLAYER_META );
            String oppPlayerMeta = jObj.getString( KEY_OPPONENT_PLAYER_META );

            JSONObject jObjPlayerMeta = new JSONObject( playerMeta );
            JSONObject jObjOppPlayerMeta = new JSONObject( oppPlayerMeta );

            String name;

            if( refId.equals(jObj.getString(KEY_PLAYER_ID)) )
            {
                name = jObjOppPlayerMeta.getString( KEY_NAME );
            }
            else{
                name = jObjPlayerMeta.getString( KEY_NAME );
            }

            String notifText = GAME_OVER_NOTIF_TEXT.replace( "%NAME%", Util.GetFirstName(name) );

            clickBundle.putString(KEY_SHOW_GAMEBOARD, track_c);

            clickBundle.putString("track_k", "push");
            clickBundle.putString("track_p", "click");
            clickBundle.putString("track_c", track_c);
            clickBundle.putString("track_o", "end");
            clickBundle.putString("track_f", "player");
            clickBundle.putString("track_g", "text");

            Resources res = this.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res,res.getIdentifier("icon_large", "drawable", this.getPackageName()));

            Notification notif = NotificationBuilder.CreatePushTextNotif(this, 0, NOTIF_TITLE , notifText,
                    notifText, "in.mellavo.wordon", "icon_small", largeIcon,-1, true, true, true, clickBundle);


            Util.GetNotificationManager().notify(0, notif);

            SendPushNotifSentTracking( track_c, "end", "text" );
        }
        catch( Exception e ) {
            e.printStackTrace();
            Util.LogException(e);
            Track.trackCounterImmediate("push", "not_sent", "", "end", "player", "text","","","");
        }
    }

    /**
     * Fills the fixed arguments of the counter: source push, event sent and target player, with
     * the trailing fields left empty.
     */
    private void SendPushNotifSentTracking( String track_c, String track_o, String track_g )
    {
        Track.trackCounterImmediate("push", "sent", track_c, track_o, "player", track_g,"","","");
    }
    
}
