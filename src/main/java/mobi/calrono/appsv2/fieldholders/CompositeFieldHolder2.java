package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListAdapter;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field row for repeatable entries. "text" and "location" fields list their entries in a nested
 * recycler, while "composite" fields insert whole composite items into the outer form list.
 */
public class CompositeFieldHolder2 extends BaseFieldViewHolder {
    RepeatFieldAdapter repeatAdapter;

    RecyclerView repeatRecycler;
    LinearLayout contentContainer;
    LinearLayout clickContainer;
    ImageView addButton;
    ImageView importContactButton;

    public CompositeFieldHolder2(View itemView) {
        super(itemView);
    }
    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject oldField, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void bindValue(JSONObject jsonObject, int pos) {
        // fieldJson must be set first: updateLabel, the click listener and openEditor all read it.
        fieldJson = jsonObject;
        updateLabel();
        dividerView.setBackgroundColor(activity.theme.background);
        // Both container fields point to the same view (R.id.container), so "ddDisply" rows also
        // hide the click target.
        if (jsonObject.optString("sub_type").equals("ddDisply")){
            contentContainer.setVisibility(View.GONE);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
        }

        errorView.setText(fieldJson.optString("errorMessage"));
        if(jsonObject.optBoolean("phone")){
            importContactButton.setVisibility(View.VISIBLE);
        }else{
            importContactButton.setVisibility(View.GONE);
        }

        // The listener is set on every bind; openEditor reads fieldJson and the adapter position
        // at click time.
        importContactButton.setOnClickListener(this::openEditor);

        // The nested adapter is rebuilt from the field's "summary_values" on every bind, so a
        // rebind from addEntry shows the new entry.
        if (fieldJson.optString("type").equals("text") ||
                fieldJson.optString("type").equals("location")) {

            repeatRecycler.setVisibility(View.VISIBLE);
            repeatAdapter = new RepeatFieldAdapter(formHost, jsonObject);
            repeatRecycler.setAdapter(repeatAdapter);
            repeatAdapter.notifyDataSetChanged();
        } else {
            repeatRecycler.setVisibility(View.GONE);
        }

    }

    /**
     * Adds a blank entry to the stored node and to the displayed "summary_values", then asks the
     * outer adapter to rebind this row.
     */
    private void addEntry() {

        String key = fieldJson.optString("_id");
        // The node entry {"data": []} is created only the first time, so existing entries are
        // kept.
        if (activity.getCurrentNode().optJSONObject(key) == null) {
            CalronoHelper.putSafe(activity.getCurrentNode(), key, new JSONObject());
            CalronoHelper.putSafe(activity.getCurrentNode().optJSONObject(key), "data", new JSONArray());
        }

        JSONObject newRepeat = null;
        // Text entries store "" and their new row asks for focus. Location entries store an empty
        // object.
        if (fieldJson.optString("type").equals("text")) {
            activity.getCurrentNode().optJSONObject(key)
                    .optJSONArray("data").put("");
            newRepeat = activity.buildContactItem(fieldJson, -1);
            CalronoHelper.putSafe(newRepeat, "focus", true);
        } else if (fieldJson.optString("type").equals("location")) {
            activity.getCurrentNode().optJSONObject(key)
                    .optJSONArray("data").put(new JSONObject());
            newRepeat = activity.buildLocationItem(fieldJson, -1);
        }
        // "summary_values" is absent before the first entry, so it is created and written back.
        JSONArray summaryValues = fieldJson.optJSONArray("summary_values");
        if(summaryValues == null) {
            summaryValues = new JSONArray();
        }
        summaryValues.put(newRepeat);
        CalronoHelper.putSafe(fieldJson, "summary_values", summaryValues);
        FieldListAdapter adapter = formHost.adapter;
        adapter.notifyItemChanged(adapter.getStore().indexOf(key));

    }
    public View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Composite entries become separate items in the outer form list, not rows of the
                // nested recycler.
                if (fieldJson.optString("type").equals("composite")) {
                    if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) == null) {
                        CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), new JSONObject());
                        CalronoHelper.putSafe(activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")), "data", new JSONArray());
                    }
                    activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"))
                            .optJSONArray("data").put(new JSONObject());
                    JSONObject newRepeat = activity.buildCompositeItem(fieldJson, -1);
                    formHost.insertItem(newRepeat, fieldJson.optString("_id"));
                } else {
                    addEntry();

                }

            }
        };
    }

    private void openEditor(View v) {
        // The row position and the field are kept on the fragment so the permission result can be
        // applied to this field.
        CalronoHelper.putSafe(fieldJson, "positionInList", getAdapterPosition());

        formHost.summaryJson = fieldJson;
        formHost.requestContactPermission(179);

    }
    @Override
    public void attachContext(RecordDetailFragment formHost) {
        activity = (AppFieldDisplyActivity) formHost.getActivity();
        this.formHost = formHost;
        labelView = rootView.findViewById(R.id.lbl);
        errorView = rootView.findViewById(R.id.errorMsg);
        clickContainer = rootView.findViewById(R.id.container);
        // This listener is created once and reads fieldJson at click time, so it follows whichever
        // field is bound later.
        clickContainer.setOnClickListener(createClickListener());
        dividerView = rootView.findViewById(R.id.line);
        contentContainer = rootView.findViewById(R.id.container);
        addButton = (ImageView) rootView.findViewById(R.id.addBtn);
        importContactButton = rootView.findViewById(R.id.importContact);
        addButton.setColorFilter(activity.theme.accent);
        repeatRecycler = rootView.findViewById(R.id.rv_repeating);
        applyTheme();

    }

    @Override
    public void onResult() {

    }
}
