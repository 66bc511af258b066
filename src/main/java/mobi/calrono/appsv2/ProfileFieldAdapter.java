/*
 * Renders profile fields from a JSON array, picking a layout and holder from each item's type.
 * getItemViewType returns an index into layoutIds, and onCreateViewHolder inflates that layout and
 * builds the matching holder. Rows that aren't shown get the field_hidden layout and a holder that
 * binds nothing. When completionOnly is set, only headers and items flagged completion_field are
 * rendered normally.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.fields.ContactFieldHolder;
import mobi.calrono.appsv2.fields.DateFieldViewHolder;
import mobi.calrono.appsv2.fields.FieldViewHolder;
import mobi.calrono.appsv2.fields.RepeatingFieldViewHolder;
import mobi.calrono.appsv2.fields.TextFieldViewHolder;
import mobi.calrono.appsv2.fields.UserProfileFieldHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFieldAdapter extends RecyclerView.Adapter<FieldViewHolder> {

    Activity activity;
    public JSONArray items;
    boolean completionOnly;

    int[] layoutIds = {R.layout.update_profile_static_content, R.layout.update_profile_field_text, R.layout.update_profile_field_date, R.layout.update_profile_field_address, R.layout.update_profile_repeating_field, R.layout.field_hidden};

    @Override
    public int getItemCount() {
        // A null array counts as empty instead of throwing.
        return items != null ? items.length() : 0;
    }


    @Override
    public int getItemViewType(int position) {

        // Headers are checked first, so they show even in completionOnly mode.
        if (items.optJSONObject(position).optString("type").equals("header"))
            return 0;
        else if (completionOnly && !items.optJSONObject(position).optBoolean("completion_field")) return 5;
        // For example, a text item with repeating true gives 4 and one without gives 1. A location
        // whose sub_type isn't "address" leaves the switch and gets 5.
        switch(items.optJSONObject(position).optString("type")) {
            case "header":return 0;
            case "text":
                if(items.optJSONObject(position).optBoolean("repeating"))  return 4;
                return 1;
            case "date": return 2;
            case "location":
                if(items.optJSONObject(position).optString("sub_type").equals("address"))
                    return 3;
        }
        return 5;
    }

    public ProfileFieldAdapter(Activity activity, JSONArray items, boolean completionOnly) {
        this.activity = activity;
        this.items = items;
        this.completionOnly = completionOnly;
    }

    @Override
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        holder.bind(items.optJSONObject(position));
    }

    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type indexes layoutIds directly; type 3 pairs the address layout with a
        // TextFieldViewHolder.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);

        switch (viewType) {
            case 0: return new UserProfileFieldHolder(v1, activity);
            case 1: return new ContactFieldHolder(v1, activity);
            case 2:return new DateFieldViewHolder(v1, activity);
            case 3: return new TextFieldViewHolder(v1,activity);
            case 4: return new RepeatingFieldViewHolder(v1,activity);

            default:
                return new HiddenFieldHolder(v1);

        }
    }

    /**
     * Used for type 5; bind does nothing, so these rows show the field_hidden layout as inflated.
     */
    public class HiddenFieldHolder extends FieldViewHolder{

        public HiddenFieldHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(JSONObject item) {

        }
    }



}
