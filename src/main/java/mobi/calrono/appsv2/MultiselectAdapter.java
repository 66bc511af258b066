/*
 * Backs a list of checkbox rows, one per user object, reusing FeedListAdapter's comments field as
 * the data. Selection lives in a map keyed by "_id": markSelected fills it beforehand, each
 * getView sets the box from it, and taps add or remove entries.
 */
package mobi.calrono.appsv2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedListAdapter;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiselectAdapter extends FeedListAdapter {
  MultiselectActivity activity;
  /**
   * Keyed by "_id", so selecting the same user twice keeps one entry.
   */
  Map<String, JSONObject> selectedItems;

  public class ItemHolder {
    private CheckBox checkBox;
  }

  MultiselectAdapter(MultiselectActivity activity, JSONArray list) {
    super(activity, list);
    this.comments = list;
    this.activity = activity;
    this.selectedItems = new HashMap();
  }

  public void markSelected(JSONArray items) {
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      this.selectedItems.put(item.optString("_id"), item);
    }
  }

  @Override
  public int getCount() {
    return this.comments.length();
  }

  /**
   * Rows are addressed by position only; no item object or stable id is exposed.
   */
  @Override
  public Object getItem(int location) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemHolder holder;
    // A new row is inflated once and its CheckBox cached in the tag; recycled rows reuse it.
    if (convertView == null) {
      convertView = this.activity.getLayoutInflater().inflate(R.layout.multi_select_item, parent,
          false);
      holder = new ItemHolder();
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
      convertView.setTag(holder);
      holder.checkBox.setTypeface(mobi.calrono.appsv2.theme.tabs.FontProvider.getInstance(this.activity).getTypeface());
    } else {
      holder = (ItemHolder) convertView.getTag();
    }
    JSONObject user = this.comments.optJSONObject(position);
    holder.checkBox.setText(user.optString("name"));
    holder.checkBox.setTag(user);
    // Set on every bind because a recycled row keeps the previous user's check state.
    if (this.selectedItems.get(user.optString("_id")) != null) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }
    holder.checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.chk);
        // The user is read back from the tag's JSON text, so the map stores that parsed object
        // rather than the array's own.
        JSONObject user = CalronoHelper.parseJson(checkBox.getTag().toString());
        // The CheckBox has already toggled when onClick runs, so isChecked is the new state.
        if (checkBox.isChecked()) {
          MultiselectAdapter.this.selectedItems.put(user.optString("_id"), user);
          checkBox.setChecked(true);
        } else {
          MultiselectAdapter.this.selectedItems.remove(user.optString("_id"));
          checkBox.setChecked(false);
        }
      }
    });
    return convertView;
  }
}
