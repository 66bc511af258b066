/*
 * Fills a list from a JSON array of country entries, one row per element, showing each entry's
 * country_name and dialling_code. getView inflates a row layout only when no recycled view is
 * passed in, and keeps the row's two text views in a holder stored as the view's tag. setCodes
 * replaces the array that later getView calls read.
 */
package mobi.calrono.app.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONArray;

class CountryCodeAdapter extends BaseAdapter {

	class CountryCodeHolder {
		TextView countryNameView;
		TextView dialCodeView;

		public CountryCodeHolder(View v) {
			countryNameView = (TextView) v.findViewById(R.id.countryName);
			dialCodeView = (TextView) v.findViewById(R.id.countryCode);
		}
	}

	private JSONArray codes;

	CountryCodeAdapter(JSONArray codes) {
		this.codes = codes;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list, so the adapter can be created before the codes are
		// loaded.
		return codes == null ? 0 : codes.length();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {

		CountryCodeHolder hold;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) vg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.country_codes_list_item, vg, false);

			hold = new CountryCodeHolder(v);
			v.setTag(hold);
		} else {
			hold = (CountryCodeHolder) v.getTag();
		}

		// getItem returns null, so the row's JSON entry is also stored under a second tag key and
		// can be read back from the row view itself.
		v.setTag(R.layout.rmb_add_expense, codes.optJSONObject(i));

		hold.countryNameView.setText(codes.optJSONObject(i).optString("country_name"));
		hold.dialCodeView.setText(codes.optJSONObject(i).optString("dialling_code"));

		return v;
	}

	void setCodes(JSONArray codes) {
		this.codes = codes;
	}
}
