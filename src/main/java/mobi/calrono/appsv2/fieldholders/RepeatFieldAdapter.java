package mobi.calrono.appsv2.fieldholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nested adapter with one row per "summary_values" entry. The parent field's type picks one layout
 * for all rows.
 */
public class RepeatFieldAdapter extends  RecyclerView.Adapter<FormItemViewHolder>{
    /**
     * Indexed by view type: 0 is inline text, 1 is address.
     */
    int layoutIds[]={R.layout.field_inline_text_repeat,R.layout.field_address};
    RecordDetailFragment host;
    JSONArray values;
    JSONObject data;

    RepeatFieldAdapter(RecordDetailFragment formHost, JSONObject field){
        this.host = formHost;
        this.data = field;
        // Null when the field has no entries yet; getItemCount then reports 0.
        values = field.optJSONArray("summary_values");

    }
    private FormItemViewHolder createHolder(View v){
        FormItemViewHolder viewHolder = null;
        if (data.optString("type").equals("text")) {
            viewHolder= new TextFieldViewHolder(v, host);
        } else {
            viewHolder= new AddressHolder(v, host);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the layoutIds indexes: every type other than "text" gets the address layout.
        int mType = 1; //Address View
        if (data.optString("type").equals("text")) {
            mType = 0;//Inline Text View
        }
        return mType;
    }
    @NonNull
    @Override
    public FormItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        FormItemViewHolder resultViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View currentItem = inflater.inflate(layoutIds[viewType],parent,false);
         resultViewHolder = createHolder(currentItem);
        return resultViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull FormItemViewHolder holder, int position) {
        // Entries are read as objects, and a non-object entry binds as null. parentField is set
        // before bind.
        JSONObject val = values.optJSONObject(position);
        holder.currentField = data;
        holder.bind(val);

    }

    @Override
    public int getItemCount() {
      return (values==null)? 0:values.length();
    }
}
