package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

public class PSPrivacy 
{
    //========= these are static variables for method communication via dart -> java method ===========
    private static final String FLUTTER_ROUTE_NAME="data_privacy";
    
    // this method will just sync status from flutter and update it to the game
    public static void sendDataPrivacyStatesToGame(String privacyData)
    {
        Log.d("WORDON","Flutter call back to native:"+privacyData);
        GameSpecific.updateUserPrivacyDataFromDart(privacyData);
    }

    /**
     * Handle a call coming from the dart channel
     * @param call method call with action "a" and its arguments
     * @return true if the call was handled
     */
    public static boolean handleMoPubDartCall(MethodCall call) 
    {
        boolean status = false;
        // Only "updateMopubConsentStatus" is handled; any other action returns false. A missing
        // "a" makes the String switch throw NullPointerException.
        switch((String)call.argument("a")) {
            case "updateMopubConsentStatus":
                status = updateCurrentConsentStatusFromDart(call.argument("optedOut"),call.argument("optReason"));
                break;

        }
        return status;
    }

    private static boolean updateCurrentConsentStatusFromDart(String value_optedOut, String value_optReason) {
        Log.d("WORDON","CCPA: DATA_PRIVACY: CONSENT: got call from dart to native: "+value_optedOut+":"+value_optReason);
        // Only the exact string "true" counts as opted out. Any other value grants consent, and a
        // null value throws.
        boolean hasUserOptedOut=value_optedOut.equals("true");
        // The revoke or grant is sent before the user's chosen status is reported to the game.
        if(hasUserOptedOut)
            GameSpecific.RevokeMopubConsent();
        else
            GameSpecific.GrantMopubConsent();

        GameSpecific.updateUserChosenConsentStatusToGame(hasUserOptedOut,value_optReason);
        return true;
    }

}
