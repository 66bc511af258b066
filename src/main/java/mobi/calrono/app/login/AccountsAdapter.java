/*
 * Feeds a ListView with the user's accounts from a JSON array, one row per element, using the
 * position as the item id. Each row shows the account name, with the organisation logo standing in
 * for the profile picture.
 */
package mobi.calrono.app.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsAdapter extends BaseAdapter {


    public JSONArray accounts;
    Context context;

    public AccountsAdapter(Context context, JSONArray accounts) {
        this.accounts = accounts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return accounts.length();
    }

    @Override
    public Object getItem(int position) {
        return accounts.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates only when there is no recycled view, and with a null parent the layout
            // params of the row root are not applied.
            view=inflater.inflate(R.layout.account_list_layout,null);
        }
        TextView userName = ((TextView)  view.findViewById(R.id.userName));
        TextView accountName = ((TextView)  view.findViewById(R.id.accountName));
        View profileSection = view.findViewById(R.id.profileSection);

        JSONObject object = accounts.optJSONObject(position);

        // the organisation logo is shown in place of the profile picture
        String thumbnail = object.optString("org_logo");
        // Writes into the object stored in the array, so each entry gains a
        // "profile_pic_thumbnail" key when it is bound. A missing "org_logo" gives an empty
        // string.
        CalronoHelper.putSafe(object,"profile_pic_thumbnail",thumbnail);
        accountName.setText(object.optString("name"));

        FeedViewUtils.bindProfilePicOnly(profileSection,object);

        return view;
    }


}
