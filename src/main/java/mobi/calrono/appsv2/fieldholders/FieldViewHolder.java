/*
 * Shows one read-only record field as a label and a value line, and for date, phone, email or
 * location values adds action icons that open a date picker, the SMS app, the dialler, a mail
 * chooser or a map. attachContext looks up the views, colours and host fragment, so it must run
 * before bindValue, which sets fieldJson, formats the text and then styles the row from that text.
 * The builder callbacks expand a field into one row group per collected node, using the page's
 * shared localNodes map. They also switch the builder into read-only mode while those rows are
 * built.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DatePickerHelper;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldViewHolder extends BaseFieldViewHolder {

    /**
     * Holds the _id of the input field that switched the builder to read-only, so only that same
     * field switches it back.
     */
    String sourceId = "";
    /**
     * Both are filled in attachContext and used by applyFieldStyle to colour the value text.
     */
    int titleColor, textColor;

    RelativeLayout holder;

    ImageView primaryIcon;
    ImageView secondaryIcon;

    public FieldViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    /**
     * The location is captured when the listener is built, so a later rebind with new coordinates
     * must call this again to replace it.
     */
    private void setMapClickListener(View view, LatLng location) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Double lat = location.latitude;
                Double lon = location.longitude;

                String mapUri = "http://maps.google.com/maps?q=" + lat + ","
                        + lon + "(Location)&iwloc=A&hl=es";

                Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mapUri));
                activity.startActivity(mapIntent);
            }
        });
    }

    /**
     * The picker opens on the field's stored "text" value, read when the icon is tapped.
     */
    private View.OnClickListener createDateClickListener(JSONObject fieldVal) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                Date dateVal = cal.getTime();
                // If the text doesn't parse as "dd-MM-yyyy HH:mm:ss", dateVal keeps the current
                // time from the line above, so the picker opens on now.
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    dateVal = formatter.parse(fieldVal.optString("text"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                cal.setTime(dateVal);
                DatePickerHelper.openCalendar(activity, cal);
            }
        };
    }

    /**
     * The tag is the displayed value text, set by applyFieldStyle before this listener is
     * attached.
     */
    private View.OnClickListener createCallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The number comes from the view tag. When CALL_PHONE isn't granted, this tap also
                // requests it, and the dialler opens either way.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + v.getTag().toString()));

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    formHost.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 178);
                    activity.startActivity(callIntent);
                } else {
                    activity.startActivity(callIntent);
                }
            }
        };
    }

    /**
     * The recipient is the view tag; subject and body start empty, and a toast is shown when no
     * app can handle the chooser.
     */
    private View.OnClickListener createEmailClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{v.getTag().toString()});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                try {
                    activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity, R.string.email_app_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Gathers the node objects to show, either from the record itself when the field has
     * "reportView" set, or from each of the page's user nodes in turn. userParams and params are
     * the same object, so nodes collected by collectStageNodes are read back from
     * params.getPage().localNodes.
     */
    private JSONArray collectReportRows(FieldListBuilder params, JSONObject inputField, JSONObject fieldVal) {
        JSONArray nodes = new JSONArray();

        if (inputField.optBoolean("reportView")) {

            FieldListBuilder userParams = params;
            params.getPage().collectStageNodes(fieldVal, inputField.optString("source_id"));

            // LinkedHashMap keeps insertion order, so nodes come out in the order
            // collectStageNodes added them.
            for (Map.Entry<String, JSONObject> entry : userParams.getPage().localNodes.entrySet()) {
                JSONObject node = entry.getValue();
                nodes.put(node);
            }
        } else {
            JSONArray userNodes = params.getPage().getUserNodes();

            for (int i = 0; i < userNodes.length(); i++) {

                FieldListBuilder userParams = params;
                // The map is reset before each user node, so each pass appends only that user's
                // nodes and earlier users are not added twice.
                params.getPage().localNodes = new LinkedHashMap<>();
                params.getPage().collectStageNodes(userNodes.optJSONObject(i), inputField.optString("source_id"));

                for (Map.Entry<String, JSONObject> entry : userParams.getPage().localNodes.entrySet()) {
                    JSONObject node = entry.getValue();
                    nodes.put(node);
                }
            }
        }

        return nodes;
    }

    /**
     * Returns true when every field from startIdx to the end is hidden; if startIdx equals the
     * list size the loop doesn't run and it also returns true.
     */
    private boolean areHiddenFrom(int startIdx, ArrayList<JSONObject> fieldList) {
        for (int i = fieldList.size() - 1; i >= startIdx; i--) {
            if (!fieldList.get(i).optBoolean("hidden")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Branches are tried in order (date or dateTime type, phone, email, lat), so a field matching
     * several gets only the first style. Tags are copied from hintView, so this must run after the
     * value text is set.
     */
    private void applyFieldStyle(JSONObject fieldVal) {

        if (fieldVal.optString("type").equals("date") || fieldVal.optString("type").equals("dateTime")) {

            primaryIcon.setVisibility(View.GONE);
            secondaryIcon.setVisibility(View.VISIBLE);
            hintView.setTextColor(titleColor);
            secondaryIcon.setImageResource(R.drawable.due_date_added_vector);

            secondaryIcon.setOnClickListener(createDateClickListener(fieldVal));

        } else if (fieldVal.optBoolean("phone")) {

            primaryIcon.setVisibility(View.VISIBLE);
            secondaryIcon.setVisibility(View.VISIBLE);
            primaryIcon.setImageResource(R.drawable.message_blue_vector);
            secondaryIcon.setImageResource(R.drawable.call_vector);
            hintView.setTextColor(titleColor);
            // Both icons carry the same number, for SMS and for calling.
            primaryIcon.setTag(hintView.getText().toString());
            secondaryIcon.setTag(hintView.getText().toString());

            primaryIcon.setOnClickListener(createSmsClickListener());
            secondaryIcon.setOnClickListener(createCallClickListener());

        } else if (fieldVal.optBoolean("email")) {

            primaryIcon.setVisibility(View.GONE);
            secondaryIcon.setVisibility(View.VISIBLE);
            secondaryIcon.setImageResource(R.drawable.email_vector);
            hintView.setTextColor(textColor);
            String email = hintView.getText().toString();
            secondaryIcon.setTag(email);
            secondaryIcon.setTag(hintView.getText().toString());

            secondaryIcon.setOnClickListener(createEmailClickListener());

        } else if (fieldVal.has("lat")) {
            // Reads fieldJson rather than fieldVal, so bindValue must have set fieldJson first;
            // missing or non-numeric coordinates give null and hide both icons.
            LatLng location = getLatLng();
            hintView.setTextColor(textColor);

            if (location != null) {
                setMapClickListener(secondaryIcon, location);
                primaryIcon.setVisibility(View.GONE);
                secondaryIcon.setVisibility(View.VISIBLE);
                secondaryIcon.setImageResource(R.drawable.location_vector);

            } else {
                primaryIcon.setVisibility(View.GONE);
                secondaryIcon.setVisibility(View.GONE);
                hintView.setTextColor(Color.parseColor("#323232"));
            }

        } else {

            primaryIcon.setVisibility(View.GONE);
            secondaryIcon.setVisibility(View.GONE);
            hintView.setTextColor(Color.parseColor("#323232"));
        }
    }

    public LatLng getLatLng() {
        // optDouble yields NaN when the key is absent or not a number, which the check below turns
        // into null.
        double lat = fieldJson.optDouble("lat");
        double lon = fieldJson.optDouble("lon");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    @Override
    public void bindValue(JSONObject fieldVal, int position) {

        // Stored first because getLatLng and applyFieldStyle read fieldJson.
        fieldJson = fieldVal;
        labelView.setText(fieldVal.optString("lbl"));

        String value = fieldVal.optString("text");

        // Only fields carrying sub_type are reformatted; for example a "time" value "14:30" is
        // parsed with HH:mm and shown as "02:30 PM" under hh:mm a.
        if (fieldVal.has("sub_type")) {
            String sourcePattern = getDatePattern(fieldVal.optString("type"));
            String desiredPattern = getDisplayPattern(fieldVal.optString("type"));

            if (!sourcePattern.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat(sourcePattern, Locale.US);
                SimpleDateFormat nowFormat = new SimpleDateFormat(desiredPattern, Locale.US);

                try {
                    Date date = sdf.parse(value);
                    hintView.setText(nowFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Unparseable text is shown as stored instead of leaving the line empty.
                    hintView.setText(value);
                }
            } else {
                // Types without a date pattern may get a unit prefix or suffix, and value is
                // replaced so the blank check below sees the result.
                if (fieldVal.optJSONObject("unit") != null) {
                    value = CalronoHelper.applyPrefixSuffix(value, fieldVal.optJSONObject("unit"));
                    hintView.setText(value);
                } else {
                    hintView.setText(value);
                }
            }
        } else {
            hintView.setText(value);
        }

        if (fieldVal.optString("type").equals("text")) {
            Linkify.addLinks(hintView, Linkify.ALL);
        }

        // Rows whose value is blank or only spaces hide the value holder but keep the label.
        if (value.trim().equals("")) {
            holder.setVisibility(View.GONE);
        } else {
            holder.setVisibility(View.VISIBLE);
        }

        applyFieldStyle(fieldVal);

        // Rows built from fetched nodes are tagged dataFetchSub and get the theme's sub-item
        // background.
        if (fieldVal.optBoolean("dataFetchSub")) {
            rootView.setBackgroundColor(activity.theme.subItemBackground);
        } else {
            rootView.setBackgroundColor(activity.theme.itemBackground);
        }
    }

    /**
     * Patterns for parsing stored values: date, 24-hour time, or both with seconds; any other type
     * returns "" so bindValue skips date parsing.
     */
    public String getDatePattern(String fieldType) {
        String pattern = "";

        switch (fieldType) {

            case "date":
                pattern = "dd-MM-yyyy";
                break;
            case "time":
                pattern = "HH:mm";
                break;
            case "dateTime":
                pattern = "dd-MM-yyyy HH:mm:ss";
                break;
            default:
                pattern = "";
        }

        return pattern;
    }

    /**
     * Display patterns use a 12-hour clock with AM/PM and drop seconds, so "dd-MM-yyyy HH:mm:ss"
     * input is shown as "dd-MM-yyyy hh:mm a".
     */
    public String getDisplayPattern(String fieldType) {
        String pattern = "";

        switch (fieldType) {

            case "date":
                pattern = "dd-MM-yyyy";
                break;
            case "time":
                pattern = "hh:mm a";
                break;
            case "dateTime":
                pattern = "dd-MM-yyyy hh:mm a";
                break;
            default:
                pattern = "";
        }

        return pattern;
    }

    /**
     * Opens the messaging app addressed to the number in the view tag.
     */
    public View.OnClickListener createSmsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + v.getTag().toString()));
                activity.startActivity(smsIntent);
            }
        };
    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject inputField, String action, JSONObject fieldVal) {

    }

    @Override
    public void onResult() {
    }

    @Override
    public void onCompleteAction(FieldListBuilder params, ArrayList<JSONObject> fieldList, JSONObject inputField, String type, JSONObject fieldVal) {
        // Completion handling is the same as submit handling.
        onSubmitAction(params, fieldList, inputField, type, fieldVal);
    }

    @Override
    public void onSubmitAction(FieldListBuilder params, ArrayList<JSONObject> fieldList, JSONObject inputField, String type, JSONObject fieldVal) {

        int startIdx;
        JSONArray nodes;
        JSONArray childItems;

        // Size before anything is added, so areHiddenFrom later checks only the rows this call
        // appends.
        startIdx = fieldList.size();

        params.getPage().localNodes = new LinkedHashMap<>(); //LinkedHashMap preserves the ordering of elements in which they are inserted

        FieldListBuilder userParams = params;

        // The source object is resolved before nodes are collected from it.
        fieldVal = params.resolveSourceObject(fieldVal);
        nodes = collectReportRows(userParams, inputField, fieldVal);
        childItems = inputField.optJSONArray("display_fields");

        if (nodes.length() > 0) {

            // With more than one node a user header item comes first.
            if (nodes.length() > 1) {
                JSONObject user = userParams.createUserItem(nodes);
                fieldList.add(user);
            }

            // sourceId is only recorded when read-only isn't already on, so inside a nested call
            // the outer field keeps ownership.
            if (!params.isReadOnly()) {
                sourceId = inputField.optString("_id");
            }

            // Rows built for fetched nodes are read-only.
            params.setReadOnly(true);

            for (int i = 0; i < nodes.length(); i++) {
                // Child field definitions and the node are parsed from fresh strings each pass, so
                // buildFieldList works on copies and the originals stay unchanged for later nodes.
                params.buildFieldList(CalronoHelper.parseJsonArray(childItems.toString()), CalronoHelper.parseJson(nodes.optJSONObject(i).toString()), "dataFetchSub", "");

                // Stop at the first node that added a field other than a user entry
                if (fieldList.size() > 0) {

                    JSONObject lastValid = fieldList.get(fieldList.size() - 1);

                    if (lastValid == null || lastValid.optString("type").equals("user")) {
                        continue;
                    } else {
                        break;
                    }
                }
            }

            // Read-only is turned off only by the field that turned it on, so nested fetch fields
            // don't end it early.
            if (sourceId.equals(inputField.optString("_id"))) {
                params.setReadOnly(false);
            }
        }

        // With several nodes and at least one visible new row, a dataFetchDetail entry carrying
        // all nodes and their display fields is appended.
        if (nodes.length() > 1 && !areHiddenFrom(startIdx, fieldList)) {

            JSONObject field = CalronoHelper.parseJson(inputField.toString());
            CalronoHelper.putSafe(field, "type", "dataFetchDetail");
            CalronoHelper.putSafe(field, "nodes", nodes);
            CalronoHelper.putSafe(field, "display_fields", childItems);
            // Counts the nodes beyond the first, so three nodes give "+ 2 more".
            CalronoHelper.putSafe(field, "text", ("+ " + (nodes.length() - 1) + " more"));

            fieldList.add(field);
        }
    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {

        // Binds to the host fragment and its activity, then caches the row's views; bindValue
        // depends on all of these.
        formHost = fragment;

        activity = (AppFieldDisplyActivity) fragment.getActivity();

        titleColor = activity.getResources().getColor(R.color.calrono_title);
        textColor = Color.parseColor("#323232");

        labelView = (AutoHideTextView) rootView.findViewById(R.id.field1);
        hintView = (TextView) rootView.findViewById(R.id.field2);

        holder = (RelativeLayout) rootView.findViewById(R.id.holder);
        primaryIcon = (ImageView) rootView.findViewById(R.id.icon1);
        secondaryIcon = (ImageView) rootView.findViewById(R.id.icon2);

        rootView.findViewById(R.id.temp);

        dividerView = (View) rootView.findViewById(R.id.line);

        applyTheme();
    }
}
