/*
 * Holds the rows of one repeating field, one editable text box per entry. bindData must be called
 * first: it sets fieldData and copies the field's "value" JSONArray into the values list. Typing,
 * clearing and removing then update both values and that JSON array, so the two stay aligned by
 * row position. For phone sub-types, a contacts button records the field and row on the activity
 * and starts a contact pick, after checking READ_CONTACTS.
 */
package mobi.calrono.appsv2.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.FormHelper;
import mobi.calrono.app.views.CalronoEditText;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepeatingFieldAdapter extends RecyclerView.Adapter<RepeatingFieldAdapter.RepeatingItemViewHolder> {
    /**
     * Mirrors the field's "value" array index for index; adapter positions index into it.
     */
    ArrayList<String> values = new ArrayList<>();
    UpdateUserProfileActivity activity;
    JSONObject fieldData;

    RepeatingFieldAdapter(Activity activity) {
        this.activity = (UpdateUserProfileActivity) activity;
    }

    /**
     * Without READ_CONTACTS it only asks for the permission, using request code 179, and does not
     * launch the picker in that call; with it, the picker starts at once.
     */
    private void checkContactPermission(int request, JSONObject field) {
        int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 179);
            }
        } else {
            launchContactPicker(request, field);
        }
    }

    private void launchContactPicker(int request, JSONObject field) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The field travels as a JSON string extra; the pick result comes back to the activity
        // under the given request code.
        intent.putExtra("field", field.toString());
        activity.startActivityForResult(intent, request);
    }

    public void addItem() {
        // Only the list grows here; the JSON array gains the entry when text is first typed,
        // because JSONArray.put at an index past its end pads the gap with nulls.
        values.add("");
        notifyItemInserted(values.size() - 1);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public void onBindViewHolder(final RepeatingItemViewHolder holder, final int position) {
        FormHelper.configureInput(fieldData, holder.editText);

        // A recycled holder still carries the watcher from its last row; it is detached before
        // setText so loading this row's text does not write into the values or JSON array.
        if (holder.textWatcher != null) {
            holder.editText.removeTextChangedListener(holder.textWatcher);
        }
        holder.editText.setText(values.get(position));
        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Whitespace-only text hides the clear icon, although the untrimmed text is still
                // stored.
                if (charSequence.toString().trim().equals("") || !fieldData.optBoolean("editable", true)) {
                    holder.clearIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.clearIcon.setVisibility(View.VISIBLE);
                }
                // The position is read when the text changes, not captured at bind time, so the
                // write lands on the right row after earlier rows are removed.
                int pos = holder.getAdapterPosition();
                values.set(pos, charSequence.toString());
                try {
                    fieldData.optJSONArray("value").put(pos, charSequence.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        holder.editText.addTextChangedListener(holder.textWatcher);

        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();

                // After a removal the later entries shift down, so the JSON value is replaced with
                // a new array built from the list instead of being edited in place.
                values.remove(pos);
                try {
                    fieldData.put("value", new JSONArray(values));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the removal is announced; later rows rebind lazily, and their listeners
                // look up their position again when used.
                notifyItemRemoved(pos);
            }
        });

        if (values.get(position).equals("") || !fieldData.optBoolean("editable", true)) {
            holder.clearIcon.setVisibility(View.GONE);
        } else {
            holder.clearIcon.setVisibility(View.VISIBLE);
        }

        holder.clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // The watcher also sees this change and stores the empty text and hides the icon;
                // the explicit put repeats the same write.
                holder.editText.setText("");
                try {
                    fieldData.optJSONArray("value").put(pos, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Any other sub_type leaves the phonebook icon's visibility and listener as they were
        // before this bind.
        if (fieldData.optString("sub_type").equals("text")) {
            holder.phonebookIcon.setVisibility(View.GONE);
        } else if (fieldData.optString("sub_type").equals("phone")) {
            holder.phonebookIcon.setVisibility(View.VISIBLE);

            holder.phonebookIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.currentField = null;
                    // The activity keeps the field and the row index so the contact result can be
                    // written into that row.
                    activity.currentField = fieldData;
                    activity.repeatIndex = holder.getAdapterPosition();
                    checkContactPermission(201, fieldData);
                }
            });

        }

        holder.itemView.setEnabled(fieldData.optBoolean("editable", true));
        holder.editText.setEnabled(fieldData.optBoolean("editable", true));
        holder.phonebookIcon.setEnabled(fieldData.optBoolean("editable", true));
        // Non-editable fields keep their rows visible but disabled, with no remove button.
        holder.removeIcon.setVisibility(fieldData.optBoolean("editable", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public RepeatingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is ignored; every row uses the same layout.
        View rowView = inflater.inflate(R.layout.update_profile_repeating_field_content, parent, false);
        RepeatingItemViewHolder viewHolder = new RepeatingItemViewHolder(rowView);

        return viewHolder;
    }

    public void bindData(JSONObject field) {
        this.fieldData = field;
        // Replaces the list on every bind, so rows from a previously bound field do not carry
        // over.
        values = new ArrayList<>();
        JSONArray jsonArray = field.optJSONArray("value");
        if (jsonArray == null) {
            // A missing array is created empty so later puts at an index have a target; for
            // ["a","b"] the list becomes a and b and two rows show.
            FormHelper.putSafe(field, "value", new JSONArray());
            notifyDataSetChanged();
            return;
        }
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                values.add(jsonArray.optString(i));
            }
        }
        notifyDataSetChanged();
    }


    class RepeatingItemViewHolder extends RecyclerView.ViewHolder {
        CalronoEditText editText;
        ImageView removeIcon, clearIcon, phonebookIcon;
        /**
         * Kept so the next bind of this holder can detach it.
         */
        TextWatcher textWatcher;

        RepeatingItemViewHolder(View itemView) {
            super(itemView);

            editText = itemView.findViewById(R.id.et_val);
            removeIcon = itemView.findViewById(R.id.iv_remove);
            clearIcon = itemView.findViewById(R.id.iv_clear);
            phonebookIcon = itemView.findViewById(R.id.iv_phonebook);
        }
    }
}
