/*
 * Decides whether a user is among the assignees of a workflow node. isAssignedTo walks the node's
 * assignment entries and resolves each target type to a user id. The helpers read the workflow's
 * creator, the node's first parent and the owner of an earlier stage through the workflow's
 * "nodes" map. The parent chain follows only the first entry of each node's "parents" array.
 */
package mobi.calrono.appsv2.validation;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowAssignmentChecker {

    /**
     * Returns "" when there is no workflow, the node has no first parent, the parent is missing
     * from "nodes", or the parent has no "user".
     */
    private String getParentUserId(JSONObject workflow, JSONObject node) {
        String userId = "";
        if (workflow != null) {
            String parentId = getFirstParentId(node);
            if (parentId != null && !parentId.equals("")) {
                JSONObject parent = getNode(workflow, parentId);
                if (parent != null) {
                    if (parent.optJSONObject("user") != null)
                        userId = parent.optJSONObject("user").optString("_id");
                }
            }

        }
        return userId;
    }

    /**
     * Walks up first parents until one has a stageId equal to sid, then returns that node's user
     * id. Returns null if the chain ends first or if the matching node has no user.
     */
    private String getStageUserId(String sid, JSONObject node, JSONObject workflow) {
        String parentId = getFirstParentId(node);
        if (parentId != null && !parentId.equals("")) {
            JSONObject parent = getNode(workflow, parentId);
            if (parent != null) {
                if (parent.optString("stageId").equals(sid)) {
                    if (parent.optJSONObject("user") != null)
                        return parent.optJSONObject("user").optString("_id");
                } else {
                    return getStageUserId(sid, parent, workflow);
                }
            }
        }
        return null;
    }

    /**
     * The creator case in isAssignedTo uses the workflow's own "user"; missing data gives "".
     */
    private String getUserId(JSONObject workflow) {
        return workflow != null && workflow.optJSONObject("user") != null ? workflow.optJSONObject("user").optString("_id") : "";
    }

    private String getFirstParentId(JSONObject node) {
        if (node.optJSONArray("parents") != null && node.optJSONArray("parents").length() > 0) {
            return node.optJSONArray("parents").optString(0);
        }
        return null;
    }

    private JSONObject getNode(JSONObject workflow, String parentId) {
        return workflow.optJSONObject("nodes") != null ? workflow.optJSONObject("nodes").optJSONObject(parentId) : null;
    }

    /**
     * True when some stage action whose actionId equals the node's "_id" lists userId in its "to"
     * array.
     */
    private boolean hasActionTo(String userId, JSONObject node, JSONObject workflow) {
        JSONArray stageActions = workflow.optJSONArray("stageActions");
        if (stageActions != null) {
            String nodeId = node.optString("_id");
            for (int j = 0; j < stageActions.length(); j++) {
                if (nodeId.equals(stageActions.optJSONObject(j).optString("actionId"))) {
                    JSONArray to = stageActions.optJSONObject(j).optJSONArray("to");
                    if (to != null) {
                        for (int l = 0; l < to.length(); l++) {
                            if (userId.equals(to.optString(l))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only entries of type "assign" are read, and the first target that matches returns true. With
     * no match, or if an exception is thrown while reading, the result is false.
     */
    public boolean isAssignedTo(String userId, JSONArray assignments, JSONObject node, JSONObject workflow) {
        boolean assigned = false;
        try {
            if (assignments != null) {
                for (int k = 0; k < assignments.length(); k++) {
                    JSONObject a = assignments.optJSONObject(k);
                    if (a != null && a.optString("type").equals("assign")) {
                        JSONArray to = a.optJSONArray("to");
                        if (to != null) {
                            for (int i = 0; i < to.length(); i++) {
                                JSONObject userObj = to.optJSONObject(i);
                                if (userObj != null)
                                    switch (userObj.optString("type")) {
                                        case "user":
                                            if (userId.equals(userObj.optString("_id"))) {
                                                return true;
                                            }
                                            break;
                                        case "list":
                                            if (hasActionTo(userId, a, node)) {
                                                return true;
                                            }
                                            break;
                                        // A self target matches any user.
                                        case "self":
                                            return true;
                                        case "creator":
                                            String creatorId = getUserId(workflow);
                                            // An unknown creator also counts as a match.
                                            if (userId.equals(creatorId) || creatorId == null || creatorId.equals("")) {
                                                return true;
                                            }
                                            break;
                                        case "assigner":
                                            String parentUserId = getParentUserId(workflow, node);
                                            // Likewise, when no parent user is known, any user
                                            // counts as the assigner.
                                            if (userId.equals(parentUserId) || parentUserId == null || parentUserId.equals("")) {
                                                return true;
                                            }
                                            break;
                                        case "assignmentStageOwner":
                                            String stageUserId = getStageUserId(a.optString("stage_id"), node, workflow);
                                            // Null means no stage owner was found in the parent
                                            // chain, and that also counts as a match. For example,
                                            // if the first parent's stageId equals stage_id and
                                            // its user "_id" is "u1", only "u1" matches.
                                            if (stageUserId == null || userId.equals(stageUserId)) {
                                                return true;
                                            }
                                            break;
                                    }
                            }
                        }


                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return assigned;
    }
}
