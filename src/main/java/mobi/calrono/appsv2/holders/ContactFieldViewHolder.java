/*
 * Shows one contact field row as a label and value, with dial, email and map icons switched on by
 * flags in the bound row JSON. Each icon's tag carries the data its click listener reads at click
 * time, so a recycled holder acts on the row it currently shows. An email click checks whether
 * email is enabled for the account in the constructor's fieldData. If it is, the click either
 * sends the user to connect a mailbox or opens the in-app composer; if not, it falls back to a
 * plain send-email launch. The account and user ids always come from the constructor's fieldData,
 * never from the row passed to bind.
 */
package mobi.calrono.appsv2.holders;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.email.NewMailActivity;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFieldViewHolder extends BaseFieldViewHolder {
    TextView label;
    TextView value;

    ImageView emailIcon;
    JSONObject fieldData;
    ImageView phoneIcon;
    ImageView locationIcon;
    String formId;
    String sourceId;
    String threadId;


    /**
     * Reads lat and lon from the whole field JSON that updateIcons stored as the tag. For example,
     * lat 40.5 and lon -3.7 give the query 40.5,-3.7 followed by (Location), opened with
     * ACTION_VIEW.
     */
    private View.OnClickListener mapClickListener = view -> {
        JSONObject contactValue = (JSONObject) view.getTag();
        Double lat = contactValue.optDouble("lat");
        Double lon = contactValue.optDouble("lon");
        String uri = "http://maps.google.com/maps?q="+lat+","+lon+"(Location)&iwloc=A&hl=es";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        view.getContext().startActivity(intent);
    };

    private View.OnClickListener sendClickListener = view -> {
        handleEmailClick(view);
    };

    /**
     * The location and email listeners are attached once here and read only tags. The phone
     * listener is attached on each bind in updateIcons.
     */
    public ContactFieldViewHolder(View itemView, String formId, String threadId, String sourceId, JSONObject fieldData) {
        super(itemView);
        this.formId = formId;
        this.sourceId = sourceId;
        this.threadId = threadId;
        this.fieldData = fieldData;

        itemView.getResources().getDrawable(R.drawable.customer_divider_bg);
        Color.parseColor("#ffffff");

        bindViews();

        locationIcon.setOnClickListener(mapClickListener);
        emailIcon.setOnClickListener(sendClickListener);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * number is the tag's text at click time, which is the row's displayVal.
     */
    private View.OnClickListener createDialListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialer = new Intent(Intent.ACTION_DIAL);
                dialer.setData(Uri.parse("tel:" + view.getTag().toString()));
                view.getContext().startActivity(dialer);
            }
        };
    }





    /**
     * Must run before the constructor attaches listeners, or locationIcon and emailIcon would
     * still be null.
     */
    private void bindViews() {
        label = itemView.findViewById(R.id.lbl);
        value = itemView.findViewById(R.id.val);
        RelativeLayout holder = itemView.findViewById(R.id.holder);
        phoneIcon = itemView.findViewById(R.id.ivPhone);
        ImageView msgIcon = itemView.findViewById(R.id.ivMsg);
        emailIcon = itemView.findViewById(R.id.ivEmail);

        locationIcon = itemView.findViewById(R.id.iv_location);
    }


    /**
     * If email is enabled but the account has no integration entry, or the list is null, the click
     * does nothing.
     */
    private void handleEmailClick(View view) {
        // Check whether email integration is enabled for the account
        boolean emailEnabled = CalronoHelper.isEmailEnabled(view.getContext(), this.fieldData.optString("accountId"));

        // Send email through the integrated mailbox
        if (emailEnabled) {
            // The recipient is the tagged displayVal, wrapped in a one-element array because both
            // launch paths take a recipient array.
            JSONArray to = new JSONArray();
            to.put(view.getTag().toString());
            JSONArray emailIntegrations = CalronoHelper.getEmailIntegrations(view.getContext(), this.fieldData.optString("accountId"));
            if (emailIntegrations != null && emailIntegrations.length() > 0) {
                // Only the first integration is consulted, even when the account has several.
                JSONObject data = emailIntegrations.optJSONObject(0);
                boolean hasConnected = CalronoHelper.hasAuthenticatedMailIds(data);
                // the user has not connect their mailbox yet
                if (!hasConnected) {
                    // The recipients are parked in a static field of NewMailActivity, since
                    // openTokenUrl is not given them.
                    NewMailActivity.pendingRecipients = to;
                    mobi.calrono.appsv2.ActivityLauncher.openTokenUrl(view.getContext(), this.fieldData.optString("userId"), this.fieldData.optString("accountId"), data.optString("create_session_url"));
                } else {
                    mobi.calrono.appsv2.ActivityLauncher.openNewMailNoAuth(view.getContext(), this.formId, this.sourceId, null, this.threadId, to, data,this.fieldData);
                }
            }

        } else {
            //Send email
            mobi.calrono.appsv2.ActivityLauncher.sendEmail(view.getContext(), view.getTag().toString());
        }
    }


    /**
     * Every icon is hidden first because holders are recycled; otherwise a previous row's icons
     * would stay visible. For example, a row with phone true, email false and type text shows only
     * the phone icon.
     */
    private void updateIcons(JSONObject fieldData) {
        phoneIcon.setVisibility(View.GONE);
        locationIcon.setVisibility(View.GONE);
        emailIcon.setVisibility(View.GONE);
        if (fieldData.optBoolean("phone")) {
            phoneIcon.setVisibility(View.VISIBLE);
            phoneIcon.setOnClickListener(createDialListener());
            phoneIcon.setTag(fieldData.optString("displayVal"));
        }
        if (fieldData.optBoolean("email")) {
            emailIcon.setVisibility(View.VISIBLE);
            emailIcon.setTag(fieldData.optString("displayVal"));
        }
        if (fieldData.optString("type").equals("location")) {
            locationIcon.setVisibility(View.VISIBLE);
            // Unlike the phone and email tags, which are displayVal strings, this tag is the whole
            // JSON, because the map listener needs its lat and lon.
            locationIcon.setTag(fieldData);
        }

    }

    @Override
    public void bind(JSONObject data, int position) {
        label.setText(data.optString("lbl"));
        value.setText(data.optString("displayVal"));
        // Set even when the email flag is false; the icon then stays hidden, so the tag is unused.
        emailIcon.setTag(data.optString("displayVal"));
        updateIcons(data);
    }
}
