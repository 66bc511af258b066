/*
 * Minimal ListView adapter over a public JSONArray: the count is the array length, each item is
 * the JSONObject at that index, and an item's id is its index.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

public class JsonListAdapter extends BaseAdapter {
    public JSONArray dataArray;
    public boolean isLoading;
    public int getCount() {
        return dataArray.length();
    }

    @Override
    public Object getItem(int i) {
        return dataArray.optJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }
}
