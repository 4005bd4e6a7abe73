/*
 * Handles the game-specific Dart method calls that FlutterBridge's handler does not recognize. A
 * call it recognizes is passed to PSPNGameSpecific or PSUtil, answered on the result, and the
 * method returns true. An unknown name returns false without touching the result, so the caller
 * can answer notImplemented.
 */
package in.mellavo.common.flutter;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class PSPNFlutterBridge {

    public static boolean handleDartCall(MethodCall call, MethodChannel.Result result) {
        // Starts as true and is cleared only by the default branch, so every named case counts as
        // handled.
        boolean _handled = true;
        String method = call.method;
        switch (method) {
            case "gettingSharedData":
                String androidBundleIds = call.argument("androidBundleIds");
                String androidGameIds = call.argument("androidGameIds");
                PSPNGameSpecific.gettingSharedData(androidBundleIds, androidGameIds);
                result.success(null);
                break;

            case "shareDataBetweenGames":
                String allGamesData = call.argument("allGamesData");
                String crossGameProgress = call.argument("crossGameProgress");
                PSPNGameSpecific.shareDataBetweenGames(allGamesData, crossGameProgress);
                result.success(null);
                break;

            case "updateQuestNotifs": {
                // The values are unboxed straight from the call arguments, so Dart must send an
                // int and two bools under these keys.
                int dailyQuestUnlockTime = call.argument("dailyQuestUnlockTime");
                boolean shouldShowDailyQuestNotif = call.argument("shouldShowDailyQuestNotif");
                boolean isDailyQuestCompleted = call.argument("isDailyQuestCompleted");
                PSPNGameSpecific.saveNotifData(dailyQuestUnlockTime, shouldShowDailyQuestNotif, isDailyQuestCompleted);
                result.success(null);
                break;
            }

            case "getInstalledApps": {
                String bundleIds = call.argument("bundleIds");
                // A limit of -1 keeps trailing empty entries, so both lists keep their positions.
                // For example, "a,b," splits into three entries. Each installed bundle id adds the
                // game id at the same index, and the reply keeps the order of the bundle list.
                String bIds[] = bundleIds.split(",", -1);
                String gameIds = call.argument("gameIds");
                String gIds[] = gameIds.split(",", -1);
                List<String> gamesInstalled = new ArrayList<>();
                for (int i = 0; i < bIds.length; i++) {
                    if (PSUtil.isAppInstalled(bIds[i])) {
                        gamesInstalled.add(gIds[i]);
                    }
                }
                result.success(gamesInstalled);
                break;
            }
            case "launchAnotherApp": {
                String bundleId = call.argument("bundleId");
                PSUtil.launchAnotherGame(bundleId);
                result.success(null);
                break;
            }
            case "onPspnModuleInteracted": {
                // Accepted as handled without any action or reply
                break;
            }
            default:
                _handled = false;
                break;
        }
        return _handled;
    }

}
