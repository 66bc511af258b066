/*
 * Compares the remote "offline_fields" list with the cached one, matching fields by "_id" and
 * treating a different "hash" as a change. Fields that are new or changed are returned after
 * accountId is written into the remote field object itself; cached fields that no longer exist
 * remotely are not reported.
 */
package mobi.calrono.app.sync;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDiffer {
    JSONObject cachedAppData, remoteAppData;
    public SyncDiffer(JSONObject clientAppData, JSONObject fetchedAppData) {
        cachedAppData = clientAppData;
        remoteAppData = fetchedAppData;
    }

    /**
     * Returns an empty list or a list with one field; when both hashes are missing they compare as
     * equal empty strings and the field counts as unchanged.
     */
    private List<JSONObject> collectChangedFields(JSONObject oldField, JSONObject currentField, String accountId) {
        List<JSONObject> changes = new ArrayList<>();
        if(oldField != null) {
            if(!oldField.optString("hash").equals(currentField.optString("hash"))) {
                CalronoHelper.putSafe(currentField, "accountId",  accountId);
                changes.add(currentField);
            }
        } else {
            CalronoHelper.putSafe(currentField, "accountId",  accountId);
            changes.add(currentField);
        }
        return changes;
    }

    /**
     * Linear search, so collectAllChanges scans the cached list once per remote field; returns
     * null when there is no cached data, no list or no match.
     */
    private JSONObject findCachedField(String id) {
        if(cachedAppData != null) {
            JSONArray offline_fields  = cachedAppData.optJSONArray("offline_fields");
            if(offline_fields != null) {
                for(int x = 0; x < offline_fields.length(); x++){
                    JSONObject cachedField = offline_fields.optJSONObject(x);
                    if(cachedField.optString("_id").equals(id)) {
                        return offline_fields.optJSONObject(x);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tags and returns every remote field with no comparison against the cache.
     */
    public List<JSONObject> tagFieldsWithAccount(String accountId) {
        List<JSONObject> result = new ArrayList<>();

        JSONArray newFields = remoteAppData.optJSONArray("offline_fields");
        if(newFields != null) {
            for(int i = 0; i < newFields.length(); i++) {
                JSONObject field = newFields.optJSONObject(i);
                CalronoHelper.putSafe(field, "accountId",  accountId);
                result.add(field);
            }
        }
        return result;
    }

    public List<JSONObject> collectAllChanges(String accountId) {
        List<JSONObject> fields = new ArrayList<>();

        JSONArray newFields = remoteAppData.optJSONArray("offline_fields");
        if(newFields != null) {
            for(int i = 0; i < newFields.length(); i++) {
                JSONObject field = newFields.optJSONObject(i);
                JSONObject cachedField = findCachedField(field.optString("_id"));
                fields.addAll(collectChangedFields(cachedField, field, accountId));
            }
        }
        return fields;
    }
}
