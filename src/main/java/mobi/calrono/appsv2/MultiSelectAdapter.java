/*
 * Lists JSON items as check boxes for DropdownActivity and returns the tapped item to the caller
 * as the activity result. The row whose _id equals selectedId starts checked. A tap unchecks the
 * previously remembered box, then after a short delay reads the row position from the box tag and
 * finishes the activity with that item.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import mobi.calrono.app.R;

import org.json.JSONArray;

public class MultiSelectAdapter extends BaseAdapter {

    /**
     * Items are JSON objects read by position for their _id and name fields.
     */
    JSONArray items;
    DropdownActivity activity;
    /**
     * Box of the row whose _id matches selectedId, kept so that a tap on another row can uncheck
     * it.
     */
    CheckBox selectedCheckBox;
    String selectedId,reportId;

    MultiSelectAdapter(DropdownActivity activity, JSONArray items,String selectedId,String reportId,String stageId){
        this.items = items;
        this.activity = activity;
        this.selectedId = selectedId;
        this.reportId = reportId;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.multi_select_item, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
            holder.checkBox.setTypeface(activity.app.fonts.getTextTypeface());
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Checked state is set on every bind, not only on inflation, because a recycled view may
        // still carry the state of an earlier row.
        if(selectedId.equals(items.optJSONObject(position).optString("_id")))
        {
            holder.checkBox.setChecked(true);
            selectedCheckBox = holder.checkBox;
        }else{
            holder.checkBox.setChecked(false);
        }

        holder.checkBox.setText(items.optJSONObject(position).optString("name"));
        // The position stored as the tag is how the delayed click code finds which item was
        // tapped.
        holder.checkBox.setTag(position);

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clicked) {
                final CheckBox checkBox = (CheckBox)clicked;
                if(selectedCheckBox != null && !checkBox.equals(selectedCheckBox))
                    selectedCheckBox.setChecked(false);

                // The result is built 100 ms later and only if the box is still checked after the
                // click toggled it. Tapping a box that was already checked unchecks it, so no
                // result is sent.
                clicked.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(checkBox.isChecked()) {
                            Intent data = new Intent();

                            int i = (int)clicked.getTag();

                            if(selectedId.equals(items.optJSONObject(i).optString("_id"))){
                                activity.setResult(0, data);
                                activity.finish();
                            }

                            // Result code 1 carries the chosen item as JSON text, reportId under
                            // _id, and the activity's field as JSON text.
                            data.putExtra("data", items.optJSONObject(i).toString());
                            data.putExtra("_id",reportId);
                            data.putExtra("field",activity.field.toString());

                            activity.setResult(1, data);
                            activity.finish();
                        }
                    }
                },100);
            }
        });

        return view;
    }

    public class ViewHolder{
        private CheckBox checkBox;
    }

}
