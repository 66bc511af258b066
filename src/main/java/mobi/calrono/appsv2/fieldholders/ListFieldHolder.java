/*
 * Shows a field whose "text" holds a JSON array of media entries as a horizontal strip.
 * attachContext builds the RecyclerView once with an empty MediaAdapter2. bindValue then gives
 * that adapter the array for each item it binds. The array is parsed only on the first bind for a
 * given "_id" and is reused from dataCache after that. The workflow action hooks do nothing here.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.MediaAdapter2;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFieldHolder extends BaseFieldViewHolder {

    RecyclerView recyclerView;
    MediaAdapter2 adapter;
    JSONArray dataList;
    LinearLayout holder;

    int backgroundColor;
    View rootView3;

    public ListFieldHolder(@NonNull View itemView) {
        super(itemView);
        // Kept so that attachContext can look up the child views after construction.
        rootView3 = itemView;
    }


    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.activity = (AppFieldDisplyActivity) formHost.getActivity();

        recyclerView = rootView3.findViewById(R.id.recycler_view);
        holder = rootView3.findViewById(R.id.holder);

        dividerView = itemView.findViewById(R.id.line);

        // Horizontal and not reversed, so media entries scroll sideways in array order.
        LinearLayoutManager llm = new LinearLayoutManager(
                formHost.getActivity(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(false);

        //define an adapter to show images in a list.
        adapter = new MediaAdapter2(formHost.getActivity(), new JSONArray());
        // The adapter starts empty. bindValue replaces its items on every bind, so this one
        // adapter serves each item the holder is recycled for.
        recyclerView.setAdapter(adapter);

        // White background that bindValue applies only to the "ddDisply" sub-type.
        backgroundColor = Color.parseColor("#ffffff");

        int lightestGrey = formHost.getResources().getColor(R.color.lightest_grey);

        dividerView.setBackgroundColor(activity.theme.dividerColor);
    }

    @Override
    public void bindValue(JSONObject item, int position) {
        //prepare list of images to be bound to adapter if its null

        dataList = dataCache.get(item.optString("_id"));
        // On a cache miss the raw "text" string is parsed. If it doesn't parse, dataList stays
        // null and nothing is cached, so the next bind tries the parse again.
        if (dataList == null) {
            dataList = CalronoHelper.parseJsonArray(item.optString("text"));
            if (dataList != null) {
                for (int i = 0; i < dataList.length(); i++) {
                    JSONObject thispic = dataList.optJSONObject(i);
                    // Entries of type "file" are passed to CalronoHelper.prepareFile with the
                    // RecyclerView's context. This happens only when the array is first parsed;
                    // cached arrays skip this step.
                    if (thispic.optString("type").equals("file")) {
                        CalronoHelper.prepareFile(thispic, recyclerView.getContext());
                    }
                }
                // Cached under the field's "_id", so later binds of the same field reuse the
                // prepared array.
                dataCache.put(item.optString("_id"), dataList);
            }
        }

        // dataList is null here when the text did not parse, and it is assigned as it is.
        adapter.items = dataList;
        adapter.notifyDataSetChanged();

        // Only the "ddDisply" sub-type recolours the holder; other sub-types leave the background
        // untouched.
        if (item.optString("sub_type").equals("ddDisply")) {
            holder.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onResult() {

    }
}
