/*
 * Static helpers that read workflow JSON in two shapes: metadata with a "stages" array whose
 * entries carry "_id", "lbl" and "linked_page", and a workflow whose "stageActions" array ends
 * with the entry holding the newest "actions". Stage lookups match a page id against "linked_page"
 * and return that stage's id or the id of the stage after it. The action helpers look at the
 * newest action by reading arrays from the end. Several helpers return null, false or an empty
 * string when a key is absent.
 */
package mobi.calrono.app.workflowmeta;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowUtils {

    /**
     * Returns the "_id" of the first stage whose "linked_page" equals pageId, or with findCurrent
     * false the "_id" of the stage after it. For stages [A→p1, B→p2], page p1 gives B, page p2
     * gives null, and an unmatched page gives null.
     */
    private static String findStageId(String pageId, JSONObject workflowMetaData, boolean findCurrent) {
        JSONArray stages;
        String stageId = null;

        try {
            stages = workflowMetaData.optJSONArray("stages");

            // Requires workflowMetaData to hold a "stages" array; entries are assumed to be JSON
            // objects.
            for (int i=0; i<stages.length(); i++) {
                JSONObject item = stages.optJSONObject(i);

                if (item.optString("linked_page").equals(pageId)) {
                    stageId = item.optString("_id");

                    if (findCurrent) {
                        return stageId;
                    } else {
                        // no next stage after the last one
                        JSONObject nextStage = stages.optJSONObject( i+1 );
                        stageId = nextStage != null ? nextStage.optString("_id") : null;
                        return stageId;
                    }
                }
            }

        } catch (ArrayIndexOutOfBoundsException e) {

        }

        return stageId;
    }

    public static String getStageIdForPage(String pageId, JSONObject workflowMetaData) {
        return findStageId(pageId, workflowMetaData, true);
    }

    /**
     * An empty array asks for index -1, which optJSONObject answers with null, so callers get null
     * rather than an exception.
     */
    public static JSONObject getLastItem(JSONArray array) {
        JSONObject lastItem = null;
        lastItem = array.optJSONObject(array.length() - 1);
        return lastItem;
    }

    /**
     * Walks from the newest action backwards and returns the first one whose "action" is not
     * "linkApp"; returns null when every entry is a link or the array is empty.
     */
    public static JSONObject getLastNonLinkAction(JSONArray stageActions) {

        for (int i=stageActions.length()-1; i>=0; i--) {
            if (stageActions.optJSONObject(i).optString("action").equals("linkApp") == false) {
                return stageActions.optJSONObject(i);
            }
        }

        return null;
    }


    /**
     * Same backward walk, skipping both "save" and "submit"; e.g. [assign, submit, save] returns
     * the assign entry.
     */
    public static JSONObject getLastNonSaveAction(JSONArray stageActions) {
        if (stageActions == null) {
            return null;
        }

        for (int i=stageActions.length()-1; i>=0; i--) {
            if (stageActions.optJSONObject(i).optString("action").equals("save") == false
              && stageActions.optJSONObject(i).optString("action").equals("submit") == false) {
                return stageActions.optJSONObject(i);
            }
        }

        return null;
    }

    public static String getNextStageId(String pageId, JSONObject workflowMetaData) {
        return findStageId(pageId, workflowMetaData, false);
    }

    /**
     * Linear search by "_id"; the first match wins, and no match or a null array gives an empty
     * string.
     */
    public static String getLabelForId(JSONArray stages, String stageId) {
        if (stages != null) {
            for (int i=0; i<stages.length(); i++) {
                if (stages.optJSONObject(i).optString("_id").equals(stageId)) {
                    return stages.optJSONObject(i).optString("lbl");
                }
            }
        }
        return "";
    }

    /**
     * Checks only the final stage: with stages [A→p1, B→p2], page p2 gives true and p1 gives
     * false.
     */
    public static boolean isLastStageLinkedTo(String pageId, JSONObject workflowMeta) {
        JSONArray stages = workflowMeta.optJSONArray("stages");
        return ( stages.optJSONObject( stages.length()-1 ).optString("linked_page").equals(pageId) );
    }

    /**
     * Inspects the newest action of the last stageActions entry: a "linkApp" action counts as
     * linked regardless of stage, otherwise it must have a "to" object whose "_id" equals stageId.
     */
    public static boolean isLinkedToStage(JSONObject workflow, String stageId) {

        JSONArray stageActions = workflow.optJSONArray("stageActions");

        if (stageActions == null || stageActions.length() == 0) {
            return false;
        }

        JSONArray actions = stageActions.optJSONObject( stageActions.length()-1 ).optJSONArray("actions");

        if (actions == null) {
            return false;
        }

        JSONObject lastItem = getLastItem(actions);

        if (lastItem == null) {
            return false;
        }

        if ( lastItem.optString("action").equals("linkApp") ) {
            return true;
        }

        if (lastItem.has("to") == false) {
            return false;
        }

        // stageId must be non-null, since equals is called on it.
        if ( stageId.equals( lastItem.optJSONObject("to").optString("_id") )) {
            return true;
        }

        return false;
    }

    /**
     * True only when the newest action in the last stageActions entry is "submit" or "save"; any
     * missing level gives false.
     */
    public static boolean isLastActionSubmitOrSave(JSONObject workflow) {
        JSONArray stageActions = workflow.optJSONArray("stageActions");

        if (stageActions == null || stageActions.length() == 0) {
            return false;
        }

        JSONArray actions = stageActions.optJSONObject( stageActions.length()-1 ).optJSONArray("actions");

        if (actions == null) {
            return false;
        }

        JSONObject lastItem = getLastItem(actions);

        if (lastItem == null) {
            return false;
        }

        if ( lastItem.optString("action").equals("submit") || lastItem.optString("action").equals("save") ) {
            return true;
        }

        return false;
    }

    /**
     * optString yields an empty string for a missing status, so an absent key reads as not closed.
     */
    public static boolean isWorkflowClosed(JSONObject workflow) {
        return "close".equals( workflow.optString("workflowStatus") );
    }

}
