/*
 * Opens the edit page for one row of a repeating field, after a short delay set by
 * RepeatingClickListener. It takes the row's data either from the item's own dataFetchData array
 * or from the data source's current node. It pushes that row onto the data source as the new
 * current node and then opens the linked page with a bundle of extras.
 */
package mobi.calrono.appsv2.fieldholders;

import android.os.Bundle;
import android.view.View;

import java.util.UUID;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;

import org.json.JSONArray;
import org.json.JSONObject;

class DelayedOpenRunnable implements Runnable {
    final RepeatingClickListener listener;
    final View v;

    DelayedOpenRunnable(RepeatingClickListener listener, View v) {
        this.listener = listener;
        this.v = v;
    }

    @Override
    public void run() {
        CalronoHelper.showDisabledHint(listener.item, v.getContext());
        boolean isLookupField = listener.item.optBoolean("dataFetchSub");
        JSONObject rowPageObj = CalronoHelper.parseJson(listener.item.toString());
        CalronoHelper.putSafe(rowPageObj, "selectedItemId", listener.item.optString("_id"));
        CalronoHelper.putSafe(rowPageObj, "selectedItemMeta", listener.item);

        JSONArray items = null;
        if (listener.item.optBoolean("dataFetchSub")) {
            items =  listener.item.optJSONArray("dataFetchData");
        } else {
            items = listener.fragment.dataSource.getCurrentNode().optJSONArray(listener.item.optString("_id"));
        }

        Bundle extras = new Bundle();
        extras.putString("mode", "edit");
        extras.putBoolean("repeatingField", true);
        // RecyclerView gives -1 when the holder is no longer bound. A row index past the end of a
        // non-empty items array also stops here. A null or empty array skips the length check, and
        // an empty node is pushed below.
        int pos = listener.holder.getAdapterPosition();
        if (pos < 0 || (items != null && items.length() > 0 && pos >= items.length())) {
            return;
        }
        extras.putInt("repeatingFieldPosition", pos);
        extras.putString("fieldId", listener.item.optString("linked_page"));

        UUID uuid = UUID.randomUUID();
        extras.putString("repMetaUUID", uuid.toString());
        // Only the UUID goes into the extras. The row page object itself is kept in ObjectStash
        // under that key.
        ObjectStash.put(uuid.toString(), rowPageObj);

        extras.putBoolean("pageReadMode", listener.fragment.isBusy() || isLookupField);
        extras.putString("appId", rowPageObj.optString(AppConstants.appIdKey));
        extras.putBoolean("disabled", listener.item.optBoolean("disabled", false));

        JSONObject vals = listener.fragment.copyOfData();
        if(vals !=null) {
            extras.putString("monitorValues", vals.toString());
        }

        // The push happens before openFormPageWithTarget, so the opened page finds the selected
        // row as its current node. For example, pos 2 of a three-row array pushes a parsed copy of
        // items[2].
        if(items !=null && items.length() > 0) {
            listener.fragment.dataSource.pushNode(CalronoHelper.parseJson(items.optJSONObject(pos).toString()));
        }else {
            listener.fragment.dataSource.pushNode(new JSONObject());
        }
        listener.fragment.dataSource.openFormPageWithTarget(extras, listener.fragment);
    }
}
