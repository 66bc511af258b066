/*
 * Row for one entry of a multi-value text field. Its EditText shows and edits the string at index
 * fieldConfig.pos in the data array that the current node holds under the parent field's _id. bind
 * links the row to currentField as its parent, fills the box and may give it keyboard focus. The
 * text watcher writes focused edits back into that array. The clear button removes the entry,
 * shifts later values down, renumbers the parent's summary_values and refreshes the parent row in
 * the adapter.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.FormHelper;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFieldViewHolder extends FormItemViewHolder {

    JSONObject fieldConfig;
    RecordDetailFragment formHost;
    EditText editText;
    ImageView clearButton;
    TextView errorText;
    JSONObject parentField;

    TextFieldViewHolder(View itemView, RecordDetailFragment host) {
        super(itemView);
        this.formHost = host;
        // Field initializers run before the constructor body, so textWatcher already exists when
        // initViews attaches it.
        initViews();
    }


    public void initViews() {
        editText = (EditText) itemView.findViewById(R.id.editText);

        editText.addTextChangedListener(textWatcher);
        clearButton= (ImageView) itemView.findViewById(R.id.clearButton);
        RelativeLayout holder = itemView.findViewById(R.id.holder);
        errorText=  itemView.findViewById(R.id.errorMsg);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the fieldConfig set in bind, so a click removes the entry this row
                // currently shows.
                removeValue((JSONObject) v.getTag());
            }
        });
        styleViews();
    }

    private void styleViews() {

        if (clearButton != null) {
            clearButton.setColorFilter(formHost.dataSource.theme.iconColor);
            clearButton.setImageResource(formHost.dataSource.theme.iconResource);
        }
        if(editText !=null){
            editText.setTextColor(formHost.dataSource.theme.valueColor);

            editText.setTypeface(formHost.dataSource.getTypeface(), Typeface.NORMAL);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Only edits made while the box has focus are written, so the setText call in bind
            // does not write back when the row is unfocused.
            if(editText.hasFocus()) {

                    JSONObject datafield= formHost.dataSource.getCurrentNode().optJSONObject(parentField.optString("_id"));

                    if (datafield != null) {
                        // Write the edited text into this entry's slot of the parent's data array
                        try {
                            JSONArray dataArray = datafield.optJSONArray("data");
                            if (dataArray == null) {
                                dataArray = new JSONArray();
                                datafield.put("data", dataArray);
                            }
                            // JSONArray.put at an index past the end pads the gap with nulls; for
                            // example, pos 2 on an empty array gives [null, null, text].
                            dataArray.put(fieldConfig.optInt("pos"), editText.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        return;
                    }


                }




        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void bind(JSONObject conf) {
        this.fieldConfig = conf;
        // currentField must be set before bind, because the watcher, getTextValue and removeValue
        // all read parentField.
        this.parentField = currentField;

        String parentId = fieldConfig.optString("parentId");
        editText.setHint(fieldConfig.optString("lbl"));
        clearButton.setTag(fieldConfig);


        // configureEditText runs both before and after the text is filled in.
        this.formHost.configureEditText(fieldConfig, editText);

        editText.setText(getTextValue());
        errorText.setText(fieldConfig.optString("errorMessage"));
        this.formHost.configureEditText(fieldConfig, editText);

        if (this.fieldConfig.optBoolean("focus")) {
            // open focus
            this.fieldConfig.remove("focus");
            editText.requestFocus();
            // The keyboard request is posted to run 10 ms later instead of during bind.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) formHost.dataSource.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            }, 10);
        }
    }

    private String getTextValue() {
        if(this.formHost.dataSource.getCurrentNode().optJSONObject(parentField.optString("_id")) != null &&
                this.formHost.dataSource.getCurrentNode().optJSONObject(parentField.optString("_id")).optJSONArray("data") != null &&
                this.formHost.dataSource.getCurrentNode().optJSONObject(parentField.optString("_id")).optJSONArray("data").length()>0) {

            // optString gives "" when pos lies beyond the array.
            return this.formHost.dataSource.getCurrentNode().optJSONObject(parentField.optString("_id")).optJSONArray("data").optString(fieldConfig.optInt("pos"));
        } else {
            return "";
        }
    }

    /**
     * Data is found by the config's parentId, but summary_values is renumbered on parentField, the
     * row's currentField.
     */
    private void removeValue(JSONObject config) {
          JSONArray data = formHost.dataSource.getCurrentNode().optJSONObject(config.optString("parentId")).optJSONArray("data");

          if(data != null) {
              List<Integer> pos2del = new ArrayList<>();
              pos2del.add(config.optInt("pos"));
              data = removeIndices(pos2del, data);
              FormHelper.putSafe(formHost.dataSource.getCurrentNode().optJSONObject(config.optString("parentId")), "data", data);
              JSONArray summaryData = reindexArray(pos2del, parentField.optJSONArray("summary_values"));
              FormHelper.putSafe(parentField, "summary_values", summaryData);

              // The parent row is refreshed by its parentId's position in the adapter's store, so
              // the entries are redrawn.
              int index = formHost.adapter.getStore().indexOf(config.optString("parentId"));
              formHost.adapter.notifyItemChanged(index);
          }
    }

    /**
     * Kept elements are copied as strings via optString. For example, ["a", "b", "c"] with indices
     * [1] gives ["a", "c"].
     */
    public static JSONArray removeIndices(List<Integer> indices, JSONArray array) {

        if(indices == null || indices.size() == 0) {
            return array;
        }

        ArrayList<String> newListForJSONArray = new ArrayList();
        for (int i = 0, n = array.length(); i < n; i++) {
            if (!indices.contains(i))
                newListForJSONArray.add(array.optString(i));
        }

        return new JSONArray(newListForJSONArray);
    }
}
