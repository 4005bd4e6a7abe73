/*
 * Passes privacy and consent results to the game layer: each method except
 * updateCurrentConsentStatusToGame hands Util.SendCallbackToUnity the fixed receiver
 * "UIController", a method name and a string payload, and that one only logs.
 */
package in.mellavo;

import android.util.Log;

import velvinix.Util;

/**
 * Game specific implementation of interface changes
 */
public class GameSpecific {

    public static void updateUserPrivacyDataFromDart(String privacyData)
    {
        Util.SendCallbackToUnity("UIController", "SendDataToCCPAv3", privacyData);
    }

    public static void updateUserChosenConsentStatusToGame(boolean hasUserOptedOut, String chosenReason)
    {
        Log.d("WORDON","CCPA: DATA_PRIVACY: CONSENT: sending consent data to game "+hasUserOptedOut+":"+chosenReason);
        // Both values travel as one string, for example "true:someReason" for an opted-out user.
        Util.SendCallbackToUnity("UIController", "UpdatedCCPAv3ConsentStatus", hasUserOptedOut+":"+chosenReason);
    }

    public static void updateCurrentConsentStatusToGame(boolean consentStatus)
    {
        // The status is only logged here; nothing is sent to the game.
        Log.d("WORDON","CCPA: DATA_PRIVACY: CONSENT: sending consent status to game"+consentStatus);
    }

    public static void RevokeMopubConsent()
    {
        // The payload is empty; the method name alone carries the meaning, as in GrantMopubConsent
        // below.
        Util.SendCallbackToUnity("UIController", "CCPAv3RevokeMopubConsent", "");
    }

    public static void GrantMopubConsent()
    {
        Util.SendCallbackToUnity("UIController", "CCPAv3GrantMopubConsent", "");
    }

}
