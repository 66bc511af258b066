/*
 * Lists the choices for one pick kind, fixed at construction as email, phone or address. Only the
 * array field for that kind is filled and the others stay null. Email and phone rows show plain
 * strings, while address rows show each object's address with its gstn in an extra line. An
 * unrecognised kind stores nothing, so the list is empty.
 */
package mobi.calrono.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

class PickItemAdapter extends BaseAdapter {
	private Context context;
	JSONArray emailItems;
	JSONArray phoneItems;
	JSONArray addressItems;

	String pickType;

	/**
	 * pickType must be assigned before setItems, which switches on it.
	 */
	PickItemAdapter(JSONArray items, Context context, String type) {
		this.context = context;
		this.pickType = type;
		setItems(items);

	}

	private void setItems(JSONArray items) {
		switch (pickType) {
			case "email":
				this.emailItems = items;
				break;
			case "phone":
				this.phoneItems = items;
				break;
			case "address":
				this.addressItems = items;
				break;
		}
	}

	@Override
	public int getCount() {

		switch (pickType) {
			case "email":
				return emailItems != null ? emailItems.length() : 0;
			case "phone":
				return phoneItems != null ? phoneItems.length() : 0;
			case "address":
				return addressItems != null ? addressItems.length() : 0;
		}

		return 0;
	}

	@Override
	public String getItem(int position) {

		// Returns the same text the row shows, or an empty string for an unknown kind.
		switch (pickType) {
			case "email":
				return emailItems.optString(position);
			case "phone":
				return phoneItems.optString(position);
			case "address":
				return addressItems.optJSONObject(position).optString("address");
		}

		return "";

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pick_item_layout, parent,false);
		}

		TextView listItem = convertView.findViewById(R.id.listItem);
		LinearLayout addOnLayout = convertView.findViewById(R.id.addOnLayout);
		TextView value = convertView.findViewById(R.id.value);

		listItem.setTag(position);

		switch (pickType) {
			case "email":
				listItem.setText(emailItems.optString(position));
				addOnLayout.setVisibility(View.GONE);
				break;
			case "phone":
				listItem.setText(phoneItems.optString(position));
				addOnLayout.setVisibility(View.GONE);
				break;
			case "address":
				// Address entries are objects; a missing gstn shows as an empty add-on line.
				listItem.setText(addressItems.optJSONObject(position).optString("address"));
				addOnLayout.setVisibility(View.VISIBLE);
				value.setText(addressItems.optJSONObject(position).optString("gstn"));
				break;
			default:
				listItem.setText("");
				addOnLayout.setVisibility(View.GONE);
		}

		return convertView;
	}
}
