/*
 * A RecyclerView holder for one text input field of a record form. attachContext must run before
 * bindValue, because it creates the handler and finds the views. bindValue then fills the EditText
 * from the current node or the field data. User edits are written into the activity's current node
 * under the field's _id, and they trigger formula refreshes, dependant refreshes, a server lookup
 * and the form's pending flag. The binding flag keeps those side effects away from text that is
 * set in code, and while the field lacks focus. The holder also implements list-building callbacks
 * that expand a field into display rows tagged with sub_type "dataFetchSub".
 */
package mobi.calrono.appsv2.fieldholders;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextFieldHolder extends BaseFieldViewHolder {

    private EditText inputField;
    private ImageView contactButton;
    ImageView qrButton;
    private LinearLayout fieldSection;
    /**
     * Adapter position received in bindValue; it is passed to refreshNextHolder when the
     * keyboard's Next action is used.
     */
    private int position;
    /**
     * True while text is set in code, and also while the field is unfocused, because the focus
     * listener sets it to !hasFocus. While true, formulas, dependants, lookups and the pending
     * flag are skipped.
     */
    private boolean binding;
    /**
     * 12dp converted to pixels in attachContext; it is the distance the label slides during focus
     * animations.
     */
    private int offsetPx;
    /**
     * Last text seen by the watcher; a repeat callback with identical text returns at once.
     */
    private String lastText = "";
    /**
     * Created in attachContext; it holds the delayed focus restore so that only the latest one
     * runs.
     */
    private Handler handler;
    /**
     * Watches user edits. The value is stored in the node whether or not the holder is binding,
     * but the other effects happen only outside binding.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("", "");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            if (inputField.getText().toString().equals(lastText)) {
                return;
            }

            lastText = inputField.getText().toString();

            // Text made only of whitespace removes the key from the current node instead of
            // storing it, and hides the clear icon.
            if (inputField.getText().toString().trim().equals("")) {
                if (activity.getCurrentNode() != null) {
                    activity.getCurrentNode().remove(fieldJson.optString("_id"));
                    statusIcon.setVisibility(View.GONE);
                }
            } else {
                // The untrimmed text is stored; the clear icon appears only in editable mode.
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"),
                        inputField.getText().toString());
                if (activity.editable) {
                    statusIcon.setVisibility(View.VISIBLE);
                } else {
                    statusIcon.setVisibility(View.GONE);
                }
            }



            if (isNotBinding()) {
                if (formHost.repository.isFormulaPresent()) {
                    formHost.refreshFormulas(fieldJson.optString("_id"));
                }
                onValueChanged(fieldJson);
                lookupValue(inputField.getText().toString());
            }

            // Fields with dependants refresh them and regain focus after a delay.
            if (fieldJson != null && fieldJson.optJSONArray("dependantFields") != null) {
                if (isNotBinding()) {
                    formHost.refreshDependantsOf(fieldJson);
                    // Cancelling pending callbacks first means fast typing yields a single
                    // refocus. For example, keystrokes at 0, 200 and 400 ms give one refocus at
                    // about 900 ms.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(focusRunnable, 500);
                }
            } else { // otherwise regain focus when other fields depend on this one
                if ((formHost.repository.dependents.get(fieldJson.optString("_id")) != null)) {
                    if (isNotBinding()) {
                        // The zero delay posts the refocus to run after the current change
                        // handling, and the cursor moves to the end of the text.
                        inputField.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                inputField.requestFocus();
                                inputField.setSelection(inputField.getText().length());
                            }
                        }, 0);
                    }
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Marks the form pending only for changes made outside binding.
            if (isNotBinding()) {
                formHost.pendingFlag = true;
            }
        }

        // The binding check is repeated when the runnable runs, so a field that lost focus during
        // the 500 ms wait is not refocused.
        Runnable focusRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNotBinding())
                    inputField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputField.requestFocus();
                            inputField.setSelection(inputField.getText().length());
                        }
                    }, 0);

            }
        };
    };

    /**
     * Only the root view is kept here; child views are looked up in attachContext.
     */
    public TextFieldHolder(View itemView) {
        super(itemView);
        rootView = itemView;

    }

    /**
     * Slides the label up from offsetPx below its place over 200 ms. It is skipped for ids in
     * fieldNames, which the clear button fills for a short time while the field is focused.
     */
    private void animateFieldIn() {
        if (!formHost.fieldNames.contains(fieldJson.optString("_id"))) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(labelView, "translationY",
                    offsetPx, 0);
            anim.setDuration(200);
            anim.start();
        } else {
            Log.v("animationdisabled", "animationdisabled");
        }
    }

    /**
     * Puts the input below the label and removes vertical centering from both, because a rule
     * value of 0 removes that rule.
     */
    private void layoutBelowLabel() {
        RelativeLayout.LayoutParams fieldParams =
                (RelativeLayout.LayoutParams) inputField.getLayoutParams();
        fieldParams.addRule(RelativeLayout.BELOW, R.id.lbl);
        fieldParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        inputField.setLayoutParams(fieldParams);
        RelativeLayout.LayoutParams lblParams =
                (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        lblParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        labelView.setLayoutParams(lblParams);
    }

    private void raiseLabel(int duration) {

    }

    /**
     * Formula fields show the current node's value, and an empty value shows as "0". Other fields
     * use getFieldData, which also updates the arrow visibility, and show the trimmed value, or ""
     * when it is null.
     */
    private String computeValue() {
        if (fieldJson.optString("type").equals("formula")) {
            return (activity.getCurrentNode().optString(fieldJson.optString("_id")).equals("")) ? "0" :
                    activity.getCurrentNode().optString(fieldJson.optString("_id"));
        } else {
            Object fieldValue = getFieldData(fieldJson);
            updateArrowVisibility(fieldValue);
            return (fieldValue != null) ? fieldValue.toString().trim() : "";
        }
    }

    /**
     * Runs only when the field has a source in commentStore and the input is not blank. The
     * request goes out only if this single field passes validation against the current node. The
     * response is applied only while the fragment is still added. A success result is pushed into
     * the form, and the loader is hidden whether or not the call succeeded. errorMessage is
     * removed once the source and input are present, even when validation fails.
     */
    private void lookupValue(String inputVal) {
        String formula = formHost.commentStore.getFieldSource(fieldJson.optString("_id"));
        if (null != formula && (null != inputVal && !inputVal.trim().equals(""))) {
            ArrayList<JSONObject> fields = new ArrayList<JSONObject>();
            fields.add(fieldJson);
            if (formHost.summaryHelper.validate(fields, activity.getCurrentNode())) {
                formHost.showLoader();
                formHost.getHelper().sendRequest(inputField.getContext(), activity.getAppId(), formula,
                        activity.getReport().optString("_id"), activity.collectPageData(), new PostCallback() {
                            @Override
                            public void onResult(String response, int id) {
                               JSONObject json = CalronoHelper.parseJson(response);
                                if (formHost.isAdded()) {
                                    if (json.optBoolean("success")) {
                                        formHost.applyValues(json.optJSONObject("result"));

                                    }
                                    formHost.hideLoader();
                                }
                            }
                        });
            }
            fieldJson.remove("errorMessage");
        }
    }


    /**
     * Re-evaluates visibility for each field that depends on this one and redraws its row at its
     * index in the adapter store. It returns the dependants set, which is null when there are
     * none.
     */
    private Set<JSONObject> refreshDependants() {
        Set<JSONObject> dependants = formHost.repository.dependents.get(fieldJson.optString("_id"));
        if (null != dependants) {
            Iterator<JSONObject> iter = dependants.iterator();
            while (iter.hasNext()) {
                JSONObject dependate = iter.next();
                activity.evaluateVisibility(dependate, formHost.adapter.getStore().getFields());
                formHost.adapter.notifyItemChanged(formHost.adapter.getStore().indexOf(dependate.optString("_id")));
            }
        }
        return dependants;
    }

    private boolean isNotBinding() {
        return !binding;
    }

    /**
     * The adapter position is saved on the field, and the field is given to the fragment before
     * permission is requested with code VIEW_TYPE_18, so the result can find this row again.
     */
    private void onContactClick(View view) {
        CalronoHelper.putSafe(fieldJson, "positionInList", getAdapterPosition());
        formHost.summaryJson = fieldJson;
        formHost.requestContactPermission(RecordDetailFragment.VIEW_TYPE_18);
    }

    /**
     * The scanner receives the field as JSON, and its result returns under request code
     * VIEW_TYPE_24.
     */
    private void launchQrScanner() {
        Intent intent = new Intent(activity, QRScannerActivity.class);
        intent.putExtra("field", this.fieldJson.toString());

        formHost.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_24);
    }

    /**
     * Mirror of animateFieldIn: the label slides from offsetPx above back into place.
     */
    private void animateFieldOut() {
        if (!formHost.fieldNames.contains(fieldJson.optString("_id"))) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(labelView, "translationY",
                    (offsetPx * -1), 0);
            anim.setDuration(200);
            anim.start();
        } else {
            Log.v("animationdisabled", "animationdisabled");
        }
    }

    /**
     * Centers both the input and the label vertically; it is used when the field is empty and
     * unfocused.
     */
    private void centerField() {
        RelativeLayout.LayoutParams fieldParams = (RelativeLayout.LayoutParams) inputField.getLayoutParams();
        fieldParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        inputField.setLayoutParams(fieldParams);
        RelativeLayout.LayoutParams lblParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        lblParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        labelView.setLayoutParams(lblParams);
    }


    private void restoreLabel(int duration) {

    }

    private void onValueChanged(JSONObject json) {
        this.refreshDependants();
    }

    private void setBinding(boolean binding) {
        this.binding = binding;
    }

    /**
     * Appends " *" and styles it with flag 33, which is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. For s
     * "Age", the superscript covers index 3 (the space), and red covers indices 3 to 5 (the space
     * and the asterisk).
     */
    @Override
    public SpannableStringBuilder buildErrorLabel(String s) {
        String requiredLabel = s + " *";
        SpannableStringBuilder sb = new SpannableStringBuilder(requiredLabel);
        sb.setSpan(new SuperscriptSpan(), s.length(), s.length() + 1, 33);
        sb.setSpan(new ForegroundColorSpan(0xffff0000), s.length(), s.length() + 2, 33);
        return sb;
    }


    @Override
    public void attachContext(RecordDetailFragment fragment) {
        this.handler = new Handler();
        this.formHost = fragment;
        this.activity = (AppFieldDisplyActivity) fragment.getActivity();
        this.labelView = rootView.findViewById(R.id.lbl);
        this.inputField = rootView.findViewById(R.id.editText);
        this.fieldSection = rootView.findViewById(R.id.fieldSection);
        this.contactButton = rootView.findViewById(R.id.importContact);
        this.qrButton = rootView.findViewById(R.id.qrButton);
        RelativeLayout layout = rootView.findViewById(R.id.layout);
        this.errorView = rootView.findViewById(R.id.errorMsg);
        this.statusIcon =  rootView.findViewById(R.id.clearButton);
        this.dividerView = rootView.findViewById(R.id.line);

        // The holder stays in binding mode until bindValue has finished.
        this.setBinding(true);
        this.applyTheme();
        this.inputField.setTextColor(activity.theme.textColor);
        this.inputField.setTypeface(typefaceProvider.getRegularFont());
        offsetPx = CalronoHelper.dpToPx(12, this.formHost.getContext());

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchQrScanner();
            }
        });

    }

    /**
     * binding is set true before setText: on a rebind, the watcher from the last bind is still
     * attached, and it must not run side effects for the bound value. The layout is centered when
     * the field is unfocused and empty, or its id is in fieldNames; otherwise the input sits below
     * the label.
     */
    @Override
    public void bindValue(JSONObject json, int position) {
        bindField(json);
        this.position = position;
        setBinding(true);
        inputField.setText(computeValue());
        formHost.configureEditText(json, inputField);
        inputField.setEnabled(isEditable());
        setupListeners();
        setBinding(false);
        if (!inputField.hasFocus() && (inputField.getText().toString().equals("")
                || formHost.fieldNames.contains(fieldJson.optString("_id")))) {
            centerField();
        } else {
            layoutBelowLabel();
        }

        if (inputField.isFocused()) {
            raiseLabel(0);
        } else {
            restoreLabel(0);
        }

        // The contact import button appears only for phone fields that are not disabled.
        if (json.optBoolean("phone") &&
                !json.optBoolean("disabled", false)) {
            contactButton.setVisibility(View.VISIBLE);
        } else {
            contactButton.setVisibility(View.GONE);
        }
        contactButton.setOnClickListener((view) -> {
            onContactClick(view);
        });
        setupContactButton(json);

        bindDisabledState(inputField, json, false);

        // The QR button appears only when inputConfig is a non-empty array.
        if ((fieldJson.optJSONArray("inputConfig") != null )&&fieldJson.optJSONArray("inputConfig").length() > 0) {
            qrButton.setVisibility(View.VISIBLE);
        } else {
            qrButton.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name, this makes a tap anywhere on the row focus the input and open the
     * keyboard, but only when the layout has a fieldSection.
     */
    private void setupContactButton(JSONObject json) {
        if (fieldSection != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputField.requestFocus();
                    AppUtils.showKeyboard(activity, inputField);
                }
            });


        }
    }

    /**
     * Wires the clear icon, the text watcher, the focus animations and the IME Next handling. It
     * runs on every bind.
     */
    private void setupListeners() {


        // The clear icon empties the text and removes the stored value, then resets the layout or
        // suppresses animations. It also refreshes formulas and dependants. While the field is
        // focused, its id stays in fieldNames for 1000 ms so that focus animations are skipped
        // during that time.
        statusIcon.setOnClickListener(new FieldClickListener(formHost, this.fieldJson) {
            @Override
            public void onAfterClick() {

                int childIndex = formHost.indexOfById(formHost.extraItems,
                        fieldJson.optString("_id"));
                inputField.setText("");
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                if (!inputField.isFocused()) {
                    centerField();
                    animateFieldOut();
                } else {
                    formHost.fieldNames.add(fieldJson.optString("_id"));
                }
                if (formHost.repository.isFormulaPresent()) {
                    formHost.refreshFormulas(fieldJson.optString("_id"));
                }
                statusIcon.setVisibility(View.GONE);

                refreshDependants();

                statusIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        formHost.fieldNames.remove(fieldJson.optString("_id"));
                    }
                }, 1000);
            }
        });


        // Removing the watcher before adding it keeps repeated binds from stacking duplicate
        // watchers. In read-only mode no watcher is attached and the clear icon does nothing.
        inputField.removeTextChangedListener(textWatcher);
        if (activity.editable) {
            inputField.addTextChangedListener(textWatcher);
        } else {
            statusIcon.setOnClickListener(null);
        }

        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // An unfocused field counts as binding, so changes made in code while it is
                // unfocused do not set off the user-edit side effects.
                TextFieldHolder.this.binding = !hasFocus;
                if (hasFocus) {
                    if (inputField.getText().toString().equals("")) {
                        layoutBelowLabel();
                        animateFieldIn();
                    } else {
                        inputField.setSelection(inputField.getText().length());
                    }

                    if (!formHost.fieldNames.contains(fieldJson.optString("_id"))) {
                        raiseLabel(600);
                    }

                } else {
                    if (inputField.getText().toString().equals("")) {
                        centerField();
                        animateFieldOut();
                    }
                    if (!formHost.fieldNames.contains(fieldJson.optString("_id"))) {
                        restoreLabel(600);
                    }
                }
            }
        });
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Next scrolls to the following row and asks the fragment to prepare its holder,
                // consuming the event. Any other action returns false so the default handling
                // applies.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    int position = getLayoutPosition();
                    formHost.recyclerView.smoothScrollToPosition(position + 1);
                    formHost.refreshNextHolder(TextFieldHolder.this, TextFieldHolder.this.position);

                    return true;
                }
                return false;
            }
        });


    }


    @Override
    public void onResult() {
        inputField.requestFocus();
    }

    /**
     * For "dataFetchSub", each non-empty element of the field's value array becomes a contact row
     * with an empty label and the element as its text. One section break with the field's label
     * comes before them, but only if at least one row is added. For example, ["a","","b"] gives a
     * header, then rows for indexes 0 and 2. Otherwise a contact item is built for each entry of
     * the stage's data array, the items are appended to summary_values (created if absent), and an
     * object parsed from the field's serialized form is added.
     */
    @Override
    public void onAssignAction(FieldListBuilder sender, ArrayList<JSONObject> fields, JSONObject field, String oldId, JSONObject stageData) {
        if (oldId.equals("dataFetchSub")) {
            CalronoHelper.putSafe(field, "sub_type", oldId);
            JSONArray values = CalronoHelper.parseJsonArray(sender.getPage().getFieldValue(field, sender, stageData).toString());
            if (values != null) {
                boolean addHeader = false;
                for (int i = 0; i < values.length(); i++) {
                    if (!values.optString(i).equals("")) {
                        if (!addHeader) {
                            fields.add(sender.createSectionBreak(field.optString("lbl")));
                            addHeader = true;
                        }
                        JSONObject newField = sender.getPage().buildContactItem(field, i);
                        CalronoHelper.putSafe(newField, "sub_type", "dataFetchSub");
                        CalronoHelper.putSafe(newField, "lbl", "");
                        CalronoHelper.putSafe(newField, "text", values.optString(i));
                        fields.add(newField);
                    }


                }
            }

        } else {
            if (stageData.optJSONObject(field.optString("_id")) != null) {
                JSONArray data = stageData.optJSONObject(field.optString("_id")).optJSONArray("data");
                if (data != null) {
                    JSONArray summaryItems = field.optJSONArray("summary_values");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject cardView = sender.getPage().buildContactItem(field, i);
                        if (null == summaryItems) {
                            summaryItems = new JSONArray();
                        }
                        summaryItems.put(cardView);
                    }
                    CalronoHelper.putSafe(field, "summary_values", summaryItems);
                }
            }


            fields.add(CalronoHelper.parseJson(field.toString()));

        }
    }

    /**
     * In read-only mode, when the field belongs to a different stage than stageData, the latest
     * stage is resolved before the value is read. A non-blank value becomes one "dataFetchSub" row
     * whose text is the value, formatted for the account when the field is numeric; a blank value
     * adds nothing. Any other oldId adds the field unchanged.
     */
    @Override
    public void onSubmitAction(FieldListBuilder sender, ArrayList<JSONObject> fields, JSONObject field, String oldId, JSONObject stageData) {

        if (oldId.equals("dataFetchSub")) {

            if (sender.isReadOnly() && !field.optString("stage_id").equals(stageData.optString("stageId"))) {
                sender.fieldResolver.findLatestStage(field, stageData.optJSONObject("nodes"));
            }

            Object fieldValue = sender.getPage().getFieldValue(field, sender, stageData);
            if (null != fieldValue && !fieldValue.toString().trim().equals("")) {
                JSONObject newField = CalronoHelper.parseJson(field.toString());

                if (field.optBoolean("number")) {
                    CalronoHelper.putSafe(newField, "text",
                            NumberFormatHelper.formatNumber(Double.parseDouble(fieldValue.toString()),
                                    sender.getPage().getAccountId()));
                } else {
                    CalronoHelper.putSafe(newField, "text", fieldValue);
                }

                CalronoHelper.putSafe(newField, "sub_type", "dataFetchSub");
                fields.add(newField);
            }

        } else {
            fields.add(CalronoHelper.parseJson(field.toString()));
        }
    }

    /**
     * Works like the dataFetchSub case of onSubmitAction for every field. The difference is that
     * repeating fields take their value from getSummaryFieldValue.
     */
    @Override
    public void onCompleteAction(FieldListBuilder sender, ArrayList<JSONObject> fields, JSONObject field, String oldId, JSONObject stageData) {
        if (sender.isReadOnly() && !field.optString("stage_id").equals(stageData.optString("stageId"))) {
            sender.fieldResolver.findLatestStage(field, stageData.optJSONObject("nodes"));
        }
        Object fieldValue;

        if (field.optBoolean("repeating")) {
            fieldValue = sender.getPage().getSummaryFieldValue(field, sender, stageData);
        } else {
            fieldValue = sender.getPage().getFieldValue(field, sender, stageData);
        }

        if (null != fieldValue && !fieldValue.toString().trim().equals("")) {
            JSONObject newField = CalronoHelper.parseJson(field.toString());
            if (field.optBoolean("number")) {
                CalronoHelper.putSafe(newField, "text",
                        NumberFormatHelper.formatNumber(Double.parseDouble(fieldValue.toString()),
                                sender.getPage().getAccountId()));
            } else {
                CalronoHelper.putSafe(newField, "text", fieldValue);
            }
            CalronoHelper.putSafe(newField, "sub_type", "dataFetchSub");
            fields.add(newField);
        }
    }


}
