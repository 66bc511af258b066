/*
 * Receives activity recognition results on an IntentService worker thread, maps the most probable
 * detected activity to a name, and filters it by confidence. Unknown or tilting results are
 * dropped. Low-confidence results are saved as a sandbox tracking point when the intent carries an
 * accountId. The rest are rebroadcast with action handleDetectedActivity, carrying the activity
 * name and confidence as String extras.
 */
package mobi.calrono.appsv2;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import mobi.calrono.app.helpers.CommonHelper;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ActivityRecognitionService extends IntentService {

    public ActivityRecognitionService() {
        // Names the worker thread.
        super("ActivityRecognitionService");
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("appcore", "ActivityRecognitionService.onHandleIntent");

        // check for validity
        if (!ActivityRecognitionResult.hasResult(intent)) {
            // Intents without a recognition result are ignored.
            return;
        }

        // If the intent contains an update
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        // Get the most probable activity from the list of activities in the update
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();

        // Get the confidence % (probability)
        int confidence = mostProbableActivity.getConfidence();

        String activityName = toActivityName(mostProbableActivity);
        Log.d("appcore", "acvitityName: " + activityName + ", confidence: " + confidence);

        // Unknown activities stop here, with no tracking point and no broadcast.
        if (activityName.equals("unknown")) {
            return;
        }

        boolean isInvalid = false;

        // A confidence of 50 or above always passes, while 20 to 49 passes only for automotive or
        // cycling. So cycling at 35 is valid, walking at 35 is invalid, and automotive at 15 is
        // invalid.
        if (confidence < 50) {
            // if you are cycling or automotive (driving), you are allowed to be less than 50%, down to 20%
            if (confidence < 20 || !isVehicleOrCycling(activityName)) {
                isInvalid = true;
            }
        }

        if (isInvalid) {
            Log.d("appcore", "ActivityRecognitionService INVALID activity");

            if (intent.hasExtra("accountId")) {
                String accountId = intent.getStringExtra("accountId");
                // Records the rejected detection with the activity name, its confidence, the
                // current time reformatted to yyyy-MM-dd HH:mm:ss, and speed and distance of 0;
                // without an accountId extra nothing is saved.
                TrackingHelper.saveSandboxTrackingPoint(this, accountId,
                        "*LOW confidence activity detection",
                        null, activityName,
                        CommonHelper.reformatDateStr(DateTime.now().toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"),
                        false, CommonHelper.buildJson("speed", 0, "distance", 0), confidence);
            }

            return;
        }
        Log.d("appcore", "ActivityRecognitionService VALID activity");

        JSONObject activityObj = new JSONObject();
        CommonHelper.putSafe(activityObj, "activity", activityName);
        CommonHelper.putSafe(activityObj, "confidence", confidence);

        if (!activityName.equals("unknown")) {
            broadcastActivity(activityObj);
        }
    }

    /**
     * Names come from toActivityName, so only IN_VEHICLE and ON_BICYCLE detections qualify for the
     * lower threshold.
     */
    private boolean isVehicleOrCycling(String activityName) {
        return  "automotive".equals(activityName) || "cycling".equals(activityName);
    }

    /**
     * Maps Play Services activity types to this app's names; ON_FOOT and WALKING both become
     * walking, while TILTING, UNKNOWN and any other type become unknown.
     */
    private static String toActivityName(DetectedActivity detectedActivity) {
        int activityType = detectedActivity.getType();
        String activityName;
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "automotive";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = "cycling";
                break;
            case DetectedActivity.RUNNING:
                activityName = "running";
                break;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
                activityName = "walking";
                break;
            case DetectedActivity.STILL:
                activityName = "stationary";
                break;
            case DetectedActivity.UNKNOWN:
                activityName = "unknown";
                break;
            default:
            case DetectedActivity.TILTING:
                activityName = "unknown";
                break;
        }
        return activityName;
    }

    private void broadcastActivity(JSONObject activityObj) {
        Intent intent = new Intent();
        intent.setAction("handleDetectedActivity");

        // optString turns the int confidence into text, so receivers read both extras as Strings,
        // for example "72".
        intent.putExtra("confidence", activityObj.optString("confidence"));
        intent.putExtra("activity", activityObj.optString("activity"));

        sendBroadcast(intent);
    }
}
