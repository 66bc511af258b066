/*
 * Shows a linked page's header inside a record form: one editable row per text field of the linked
 * page and, when that page has a media field, a round image picker. Each row reads and writes the
 * object stored in the current node under the bound field's _id, keyed by the linked field's own
 * _id. Rows are built once, on the first bind where the linked page can be found, and are kept in
 * itemViews. Later binds of the same field only reload the image and the error messages.
 * attachContext must run before bindValue, since it finds the container and picker views and sets
 * the picker's click handler.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the header of a linked page: its text fields and an optional image picker.
 */
public class LinkedPageHolder extends BaseFieldViewHolder {

    /**
     * Set in attachContext from the fragment's activity. Every node read and write in this holder
     * goes through its getCurrentNode.
     */
    AppFormActivity formActivity;
    LinearLayout holder;
    /**
     * The field bound last. bindValue compares its _id with the incoming field to decide whether
     * the rows must be rebuilt, and the row watchers use it at the time of each edit.
     */
    JSONObject currentField;
    /**
     * Field definitions of the linked page. Null means the rows are not built yet, so the next
     * bind tries again to build them.
     */
    JSONArray linkedItems;
    /**
     * Maps each text field's _id to its row view, so refreshErrors can reach the rows; media
     * fields have no entry.
     */
    HashMap<String, View> itemViews;
    RecordDetailFragment fragment;
    CircularImageView logo;
    View divider;
    RelativeLayout imagePicker;

    public LinkedPageHolder(View root) {
        super(root);
        itemViews = new HashMap<>();
    }

    /**
     * Inflates one row, themes it, shows the stored value and then attaches the watcher. The value
     * is set before the watcher is added, so loading it is not written back into the node. The
     * row's clear button is wired to empty the input, and the row is stored in itemViews.
     */
    private View createItemView(JSONObject linkedField) {
        View convertView;
        convertView = formActivity.getLayoutInflater().inflate(R.layout.app_header_item, null, false);
        EditText textField;
        textField = ((EditText) convertView.findViewById(R.id.editText));
        textField.setHintTextColor(formActivity.theme.hintColor);
        textField.setTextColor(formActivity.theme.textColor);
        textField.setTypeface(formActivity.theme.fonts.getTypeface());
        // set the cursor drawable through reflection
        try {
            // mCursorDrawableRes is a private TextView field, so it is set by reflection. Any
            // failure is swallowed, which leaves the platform's default cursor.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(textField, formActivity.theme.cursorDrawable);
        } catch (Exception ignored) {
            // ignored
        }

        ImageView clearField = (ImageView) convertView.findViewById(R.id.clearButton);
        /****** INIT MAIN FIELD ******/
        // set label
        textField.setHint(linkedField.optString("lbl"));
        // set the value
        textField.setText((formActivity.getCurrentNode().optJSONObject(currentField.optString("_id")).optString(linkedField.optString("_id"))));
        // value change listener
        textField.addTextChangedListener(createTextWatcher(clearField, textField, linkedField.optString("_id")));
        applyInputType(linkedField, textField);
        // When none of url, phone, number or email is set, the plain text type from applyInputType
        // is replaced by text with sentence capitalisation. A multiline-only field falls into this
        // case too.
        if (!linkedField.optBoolean("url") && !linkedField.optBoolean("phone") && !linkedField.optBoolean("number") && !linkedField.optBoolean("email")) {
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        clearField.setOnClickListener(createClearListener(textField));
        itemViews.put(linkedField.optString("_id"), convertView);
        return convertView;
    }

    @Override
    public void bindValue(JSONObject field, int pos) {
        // Rebound to another field, the rows of the earlier one are dropped and built again below
        // from this field's node.
        if (currentField != null && !currentField.optString("_id").equals(field.optString("_id"))) {
            linkedItems = null;
            itemViews.clear();
            holder.removeAllViews();
            imagePicker.setVisibility(View.GONE);
        }
        currentField = field;
        // Guarantees an object under the field's _id, so createItemView and the media code below
        // can read it without a null check.
        if (!formActivity.getCurrentNode().has(field.optString("_id"))) {
            CalronoHelper.putSafe(formActivity.getCurrentNode(), field.optString("_id"), new JSONObject());
        }
        // check if we have children
        if (linkedItems == null) {
            // the linked page may not be available yet
            if ((linkedItems = formActivity.getPageFieldsById(field.optString("linked_page"))) != null) {
                for (int ix = 0; ix < linkedItems.length(); ix++) {
                    JSONObject linkedItem = linkedItems.optJSONObject(ix);
                    if (linkedItem.optString("type").equals("text")) {
                        // build the view for this text field
                        View itemView = createItemView(linkedItem);
                        // add the field to the holder
                        holder.addView(itemView);
                    } else if (linkedItem.optString("type").equals("media")) {
                        //Get image data node
                        imagePicker.setVisibility(View.VISIBLE);
                        // The media field's _id is remembered on the fragment as formId, and the
                        // else branch below reloads the image from it. The record id is remembered
                        // as recordId.
                        fragment.formId = linkedItem.optString("_id");
                        fragment.recordId = currentField.optString("_id");
                        // Creates the media array with one placeholder image entry with an empty
                        // path, so the first element always exists for the reads below.
                        if (formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(linkedItem.optString("_id")) == null) {
                            JSONArray data1 = new JSONArray();
                            CalronoHelper.putSafe(formActivity.getCurrentNode().optJSONObject(field.optString("_id")), linkedItem.optString("_id"), data1);
                            formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(linkedItem.optString("_id")).put(fragment.newImageField(""));
                        }
                        //Get image file path from data node
                        if (formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(linkedItem.optString("_id")).length() > 0) {
                            // The white circle background is applied only when a path is stored,
                            // but the loader is called either way, including with an empty path.
                            if (!formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(linkedItem.optString("_id")).optJSONObject(0).optString("filepath").equals(""))
                                imagePicker.setBackgroundResource(R.drawable.white_circle);
                            ImageLoader.loadLargeImageSafely(formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(linkedItem.optString("_id")).optJSONObject(0).optString("filepath"), logo);
                        }
                    }
                }
                // Takes a snapshot of the whole current node, re-parsed from its text, after the
                // rows and any placeholder image have been added to it.
                fragment.primaryData = CalronoHelper.parseJson(formActivity.getCurrentNode().toString());
            }
        } else {
            // the views already exist; refresh the image and the error messages
            //Load selected Image
            if (formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(fragment.formId) != null && formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(fragment.formId).length() > 0) {
                if (!formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(fragment.formId).optJSONObject(0).optString("filepath").equals(""))
                    imagePicker.setBackgroundResource(R.drawable.white_circle);
                ImageLoader.loadLargeImageSafely(formActivity.getCurrentNode().optJSONObject(field.optString("_id")).optJSONArray(fragment.formId).optJSONObject(0).optString("filepath"), logo);
            }
            refreshErrors();
        }
    }

    /**
     * Only runs once rows exist. It hides every row's error message first, because a recycled row
     * may still show an earlier one.
     */
    public void refreshErrors() {
        // the view could have been recycled, so hide all error messages first
        if (linkedItems != null) {
            for (String id : itemViews.keySet()) {
                View v = itemViews.get(id);
                TextView error = (TextView) v.findViewById(R.id.errorMsg);
                error.setVisibility(View.GONE);
            }

            // show the message of the first linked field that has a view
            for (int ix = 0; ix < linkedItems.length(); ix++) {
                // Media fields have no row, so they are skipped. For example, with linkedItems
                // [media, A, B], only A's message is set, trimmed, and B's stays hidden.
                View v = itemViews.get(linkedItems.optJSONObject(ix).optString("_id"));
                if (v != null) {
                    AutoHideTextView error = (AutoHideTextView) v.findViewById(R.id.errorMsg);
                    error.setText(linkedItems.optJSONObject(ix).optString("errorMessage").trim());
                    break;
                }
            }
        }
    }

    public View.OnClickListener createClearListener(EditText editText) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        };
    }

    public TextWatcher createTextWatcher(final ImageView clearField, final EditText textField, final String id) {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                //nothing
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // make sure to strip the spaces
                CalronoHelper.putSafe(formActivity.getCurrentNode().optJSONObject(currentField.optString("_id")), id, s.toString().trim());
                if (textField.getText().toString().trim().equals("")) {
                    // INVISIBLE rather than GONE keeps the row's layout width while the clear
                    // button is hidden.
                    clearField.setVisibility(View.INVISIBLE);
                } else {
                    clearField.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Resets to a single-line text input, then applies the flags in order, so a later flag
     * overrides an earlier input type. For example, a field with both email and url ends as a URI
     * input. multiline changes only the lines, the IME action and the gravity.
     */
    public void applyInputType(JSONObject field, EditText editText) {
        editText.setMinLines(0);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (field.optBoolean("phone")) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (field.optBoolean("multiline")) {
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setGravity(Gravity.TOP);
            editText.setMinLines(3);
        }
        if (field.optBoolean("email")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (field.optBoolean("number")) {
            // A number field accepts a decimal point only when it declares minPrecision or
            // maxPrecision; otherwise it accepts whole numbers only.
            if (field.has("minPrecision") || field.has("maxPrecision")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        if (field.optBoolean("url")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {
        this.fragment = fragment;
        formActivity = (AppFormActivity) fragment.getActivity();
        holder = (LinearLayout) rootView.findViewById(R.id.holder);
        logo = (CircularImageView) rootView.findViewById(R.id.logo);
        imagePicker = (RelativeLayout) rootView.findViewById(R.id.imagePicker);
        divider = rootView.findViewById(R.id.line);
        logo.setOnClickListener(new View.OnClickListener() {

            /**
             * Show image picker choice dialog
             */
            @Override
            public void onClick(View v) {
                // Without storage read permission, the permission is requested under code 180, and
                // only on API 16 or later. With permission, the picker opens under request code
                // VIEW_TYPE_4 and its result goes to the fragment.
                if (ContextCompat.checkSelfPermission(formActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 180);
                    }
                } else {
                    FeedViewUtils.openFilePicker(fragment, RecordDetailFragment.VIEW_TYPE_4);
                }
            }
        });
        // Colours the header background, the divider and the add-photo label from the form
        // activity's theme once, not on each bind.
        rootView.setBackgroundColor(formActivity.theme.backgroundColor);
        divider.setBackgroundColor(formActivity.theme.dividerColor);
        TextView addPhoto = (TextView) rootView.findViewById(R.id.addPhoto);
        addPhoto.setTextColor(formActivity.theme.textColor);
    }

    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject fieldJSON, String prevId, JSONObject node) {
        // nothing to do
    }

    @Override
    public void onCompleteAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId,JSONObject node) {
        // nothing to do, we don't accept data
    }

    @Override
    public void onSubmitAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId,JSONObject node) {
        // nothing to do here
    }
}
