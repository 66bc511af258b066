/*
 * Shows a repeating field as a label, its sub-type caption and a nested list of text rows. The
 * holder owns one RepeatingFieldAdapter for its whole life, and each bind hands that adapter the
 * new field object, which rebuilds the rows from the field's value array. The add control appends
 * an empty row through the same adapter.
 */
package mobi.calrono.appsv2.fields;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONObject;

public class RepeatingFieldViewHolder extends FieldViewHolder {
    RecyclerView recyclerView;
    RepeatingFieldAdapter adapter;
    TextView errorView;

    TextView label, subTypeLabel;
    LinearLayout addContainer;
    View repeatingContainer;

    public RepeatingFieldViewHolder(View itemView, Activity activity) {
        super(itemView);
        new ArrayList<String>();

        UpdateUserProfileActivity profileActivity = (UpdateUserProfileActivity) activity;

        label = itemView.findViewById(R.id.txt_lbl);
        ImageView icon = itemView.findViewById(R.id.iv_add);
        addContainer = itemView.findViewById(R.id.ll_add);
        repeatingContainer = itemView.findViewById(R.id.rl_repeating);
        subTypeLabel = itemView.findViewById(R.id.tv_repeating_lbl);
        errorView = itemView.findViewById(R.id.errorMsg);

        recyclerView = itemView.findViewById(R.id.rv_repeating);
        // The nested list is laid out vertically, with a layout manager built on the application
        // context.
        RecyclerView.LayoutManager manager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // One adapter per holder, reused across binds; a recycled holder reaches a new field
        // through bindData instead of a new adapter.
        adapter = new RepeatingFieldAdapter(activity);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(final JSONObject data) {
        if (errorView != null) {
            errorView.setText(data.optString("errorMessage"));
        }

        // Runs before the labels are set, and sets the field the add listener below will append
        // to.
        adapter.bindData(data);

        String labelText = data.optString("name");
        if (data.optBoolean("required")) {
            labelText = requiredLabel(labelText).toString();
        }

        label.setText(labelText);
        // The raw sub_type string is shown as it is, for example "phone" or "text".
        subTypeLabel.setText(data.optString("sub_type"));

        addContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends an empty row to the list only; the JSON array grows when that row
                // receives text.
                adapter.addItem();
            }
        });

        // Hides this container when the field is not editable; editable counts as true when the
        // key is absent.
        repeatingContainer.setVisibility(data.optBoolean("editable", true) ? View.VISIBLE : View.GONE);
    }
}
