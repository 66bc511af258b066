/*
 * Lists a profile's about fields as label and value rows in a RecyclerView. The fields travel as a
 * JSON string in the fragment arguments: newInstance writes them, and readArguments parses them
 * back in onCreateView before the adapter is attached. When the profile is not the viewer's own,
 * rows flagged as email or mobile also get contact icons that open SMS, the dialer or email for
 * the field's value.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAboutFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    JSONArray fields;
    boolean selfProfile;

    /**
     * With no arguments, fields stays null and selfProfile stays false, and the adapter then shows
     * zero rows.
     */
    private void readArguments(){
        Bundle b = getArguments();
        if(b != null){
            fields = CalronoHelper.parseJsonArray(b.getString("fields"));
            selfProfile = b.getBoolean("selfProfile");
        }
    }

    /**
     * fields must not be null, because toString is called on it here.
     */
    public static ProfileAboutFragment newInstance(JSONArray fields, boolean selfProfile){
        Bundle b = new Bundle();
        b.putString("fields", fields.toString());
        b.putBoolean("selfProfile", selfProfile);

        ProfileAboutFragment fragment = new ProfileAboutFragment();
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, so fields is filled only once the view
        // is being created.
        rootView = inflater.inflate(R.layout.profile_about_fragment, null, false);
        recyclerView = rootView.findViewById(R.id.list);

        readArguments();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AboutAdapter());
        return rootView;
    }

    public class AboutFieldHolder extends RecyclerView.ViewHolder{
        TextView labelText, valueText;
        ImageView firstIcon, secondIcon;
        public AboutFieldHolder(View v){
            super(v);
            labelText = v.findViewById(R.id.lbl);
            valueText = v.findViewById(R.id.val);
            firstIcon = v.findViewById(R.id.icon1);
            secondIcon = v.findViewById(R.id.icon2);
        }

        /**
         * Each of these three handlers passes the field's value string to the matching
         * ActivityLauncher action.
         */
        private void sendMessage(JSONObject profField, View target){
            ActivityLauncher.sendSms(getActivity(), profField.optString("value"));
        }

        private void dial(JSONObject profField, View target){
            ActivityLauncher.dialNumber(getActivity(), profField.optString("value"));

        }
        private void sendEmail(JSONObject profField, View target){
            ActivityLauncher.sendEmail(getActivity(), profField.optString("value"));
        }
        /**
         * Holders are recycled, so every branch sets both icons and both listeners, clearing the
         * ones it does not use; otherwise a row could keep another field's icon and click action.
         * Email is checked first, so a field flagged as both email and mobile gets only the email
         * icon, and a field with neither flag gets no icons.
         */
        void bindIcons(JSONObject profField){
            if(profField.optBoolean("email")){
                firstIcon.setImageBitmap(null);
                firstIcon.setOnClickListener(null);
                secondIcon.setImageResource(R.drawable.ic_email);
                secondIcon.setOnClickListener((v) -> sendEmail(profField, v));
            }else if(profField.optBoolean("mobile")){
                firstIcon.setImageResource(R.drawable.ic_message_profile);
                firstIcon.setOnClickListener((v) -> sendMessage(profField, v));
                secondIcon.setImageResource(R.drawable.call_vector);
                secondIcon.setOnClickListener((v) -> dial(profField, v));

            }else{
                firstIcon.setImageBitmap(null);
                firstIcon.setOnClickListener(null);
                secondIcon.setImageBitmap(null);
                secondIcon.setOnClickListener(null);
            }
        }
        /**
         * On the viewer's own profile bindIcons is skipped, so the icons keep whatever the row
         * layout defines.
         */
        public void bind(JSONObject profField){
            labelText.setText(profField.optString("lbl"));
            valueText.setText(profField.optString("value"));
            if(!selfProfile) {
                bindIcons(profField);
            }
        }
    }

    public class AboutAdapter extends RecyclerView.Adapter<AboutFieldHolder> {

        @Override
        public void onBindViewHolder( AboutFieldHolder holder, int position) {
            holder.bind(fields.optJSONObject(position));
        }

        @Override
        public AboutFieldHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_about_item, parent, false);
            return new AboutFieldHolder(v);
        }

        @Override
        public int getItemCount() {
            // A null array, left when no arguments were supplied, counts as an empty list.
            return (fields == null)? 0 : fields.length();
        }
    }
}
