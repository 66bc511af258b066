/*
 * RecyclerView adapter that shows JSON items as single-choice radio rows, each titled by its
 * 'title' field. During binding, the item whose keyField value equals valueToMatch is checked and
 * remembered as the selection. When the user checks another row, the previously checked button is
 * unchecked and the item is looked up by the position stored in the button's tag. The
 * ProjectTaskForm is then flagged as changed and submitted straight away.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectTaskForm;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

public class SingleSelectAdapter extends RecyclerView.Adapter<SingleSelectAdapter.SingleSelectViewHolder> {
    private ArrayList<JSONObject> items;
    private JSONObject selectedItem = null;
    private String keyField, valueToMatch;
    /**
     * Button of the currently selected row, kept so it can be unchecked when another row is
     * chosen.
     */
    private RadioButton selectedButton = null;
    private ProjectTaskForm listener;

    public SingleSelectAdapter(ArrayList<JSONObject> items, String keyField, String valueToMatch, ProjectTaskForm listener) {
        this.items = items;
        this.keyField = keyField;
        this.valueToMatch = valueToMatch;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public JSONObject getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void onBindViewHolder(SingleSelectViewHolder holder, int pos) {
        holder.bind(pos);
    }

    @Override
    public SingleSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view_item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_select_list_item, parent, false);
        return new SingleSelectViewHolder(view_item);
    }

    class SingleSelectViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;
        private TextView titleView;

        SingleSelectViewHolder(View view) {
            super(view);
            radioButton = view.findViewById(R.id.radioButton);
            titleView = view.findViewById(R.id.title);
            titleView.setTypeface(FontProvider.getInstance(view.getContext()).getMediumFont());
            titleView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));
        }

        private void onRowClick(View v) {
            radioButton.setChecked(!radioButton.isChecked());
        }

        private void onCheckedChanged(CompoundButton v, boolean x) {
            onChecked(v);
        }

        /**
         * Reacts only when a button becomes checked, and ignores the already-selected button, so
         * unchecking and repeated checks never resubmit.
         */
        private void onChecked(CompoundButton v) {
            if (!v.isChecked() || v.equals(selectedButton)) return;
            if (selectedButton != null) selectedButton.setChecked(false);
            selectedButton = (RadioButton) v;
            int itemIndex = (int) v.getTag();
            selectedItem = items.get(itemIndex);
            listener.hasChanges = true;

            listener.submit();
        }

        void bind(int pos) {
            // The listener is detached before setChecked, so restoring the bound state of a
            // recycled row does not trigger onChecked and submit.
            radioButton.setOnCheckedChangeListener(null);
            if ( items.get(pos).optString(keyField).equals(valueToMatch)) {
                radioButton.setChecked(true);
                selectedItem = items.get(pos);
                selectedButton = radioButton;
            } else radioButton.setChecked(false);

            titleView.setText(items.get(pos).optString("title"));

            radioButton.setOnCheckedChangeListener((v, x) -> onCheckedChanged(v, x));

            itemView.setOnClickListener(v -> onRowClick(v));

            // The tag carries the position that onChecked uses to find the selected item.
            radioButton.setTag(pos);
        }
    }
}
