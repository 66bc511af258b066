/*
 * Shows one booking field as a row inside a record form list. bindValue takes the booking object
 * from the field's own "data" when its sub_type is "dataFetchSub", or otherwise from the
 * activity's current node under the field's "_id". It then fills in resource names and pictures,
 * the booking id, the first slot's date, the duration and a status label. attachContext must run
 * before bindValue, because it looks up every view and wires the two click handlers that open the
 * booking screen and clear the booking. onCompleteAction and onSubmitAction copy the field into
 * the output item list, and copies marked "dataFetchSub" bind with the disabled look.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.resourcemanagement.BookingHelper;
import mobi.calrono.app.resourcemanagement.ResourceManagementActivity;
import mobi.calrono.app.views.BoldAutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingFieldHolder extends BaseFieldViewHolder {
    private TextView selectedResourceView;
    private BoldAutoHideTextView bookingIdView;
    private TextView dateView;
    private TextView durationView;
    private View holderView;
    private TextView defTextPicSection, defTextPicSection2;
    private TextView nameView;
    private View picSection, picSection2;
    private TextView statusView;
    ImageView addButton;

    public BookingFieldHolder(View rootView) {
        super(rootView);
    }

    /**
     * Marks the passed-in field as a fetched sub-item before resolving its value, so the caller's
     * object is changed too. An empty or whitespace-only value adds nothing. Otherwise a copy
     * parsed from the field's JSON text gets the value under "data", which getCartData reads back
     * because sub_type is now "dataFetchSub".
     */
    private void fetchSubData(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject field, String eventType, JSONObject inputs) {
        AppHelper.putSafe(field, "dataFetchSub", true);
        AppHelper.putSafe(field, "sub_type", eventType);

        Object data = builder.getPage().getFieldValue(field, builder, inputs);
        if (data == null || data.toString().trim().equals(""))
            return;

        JSONObject obj = AppHelper.parseJson(field.toString());
        AppHelper.putSafe(obj, "data", data);
        items.add(obj);
    }

    /**
     * Returns the booking object for this field, or null when there is none. Fetched copies carry
     * it in "data", while live form fields look it up in the activity's current node by the
     * field's "_id".
     */
    private JSONObject getCartData() {
        JSONObject cartData = null;
        if (fieldJson.optString("sub_type").equals("dataFetchSub")) {
            cartData = fieldJson.optJSONObject("data");
        } else {
            cartData = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
        }

        return cartData;
    }

    /**
     * A booking counts as bookable only when the field is enabled and its status is neither
     * "booked" nor "cancelled". Any other status, including an empty one or "pending", is
     * bookable.
     */
    private boolean isBookable(JSONObject bookings) {
        boolean isBookable = true;
        if (fieldJson.optBoolean("disabled"))
            isBookable = false;
        if (bookings.optString("booking_status").equals("booked"))
            isBookable = false;
        if (bookings.optString("booking_status").equals("cancelled"))
            isBookable = false;

        return isBookable;
    }

    /**
     * An empty booking id sets empty text, so a reused row never keeps the previous row's id.
     */
    private void showBookingId(JSONObject bookings) {
        if (!bookings.optString("booking_id").equals("")) {
            bookingIdView.setText(itemView.getContext().getString(R.string.booking_id) + " #" + bookings.optString("booking_id"));
        } else {
            bookingIdView.setText("");
        }
    }

    /**
     * The clear icon is hidden when there is no booking, when the booking is no longer bookable,
     * or on a fetched copy.
     */
    private void updateClearButton(JSONObject bookings) {
        if (bookings == null || !isBookable(bookings) || fieldJson.optBoolean("dataFetchSub")) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With two or more booking entries, the first resource of each of the first two entries is
     * shown, and the count passed on is the number of entries. With one entry, that entry's own
     * resource list chooses between a single name and a pair of pictures with a summary.
     */
    private void showBookings(JSONObject bookings) {
        showBookingId(bookings);

        JSONArray bookingsDetails = bookings.optJSONArray("bookings");
        if (bookingsDetails != null && bookingsDetails.length() > 0) {
            // Example: three entries, each with resources, lead to showResources(3, A, B), which
            // reads "A, B and 1 more".
            if (bookingsDetails.length() > 1) {
                JSONObject resourceFirst = bookingsDetails.optJSONObject(0);
                JSONArray resourcesFirst = resourceFirst.optJSONArray("resources");
                JSONObject first = resourcesFirst != null ? resourcesFirst.optJSONObject(0) : null;
                JSONObject resourceSecond = bookingsDetails.optJSONObject(1);
                JSONArray resourcesSecond = resourceSecond.optJSONArray("resources");
                JSONObject second = resourcesSecond != null ? resourcesSecond.optJSONObject(0) : null;

                // If either of the first two entries has no resource, the resource views keep
                // whatever they showed before.
                if (first != null && second != null)
                    showResources(bookingsDetails.length(), first, second);
            } else {
                JSONObject booking = bookingsDetails.optJSONObject(0);
                JSONArray resources = booking.optJSONArray("resources");
                if (resources != null && resources.length() > 0) {
                    if (resources.length() == 1) {
                        JSONObject resource = resources.optJSONObject(0);
                        showSingleResource(resource);
                    } else {
                        JSONObject first = resources.optJSONObject(0);
                        JSONObject second = resources.optJSONObject(1);

                        showResources(resources.length(), first, second);
                    }
                }
            }

            // Date and duration are set for every non-empty booking list, whichever resource
            // branch ran. The date comes from the first entry, and the duration from the whole
            // bookings object.
            JSONObject booking = bookingsDetails.optJSONObject(0);
            showDate(booking);
            durationView.setText(BookingHelper.formatDurationLabel(bookings));
        }
    }

    /**
     * Writes the first slot's "from" value as a date followed by a time. The time is made by
     * converting the raw string with DateStringConverter, parsing it as "dd-MM-yyyy HH:mm:ss" and
     * reformatting it as lower-case "hh:mm a", so 14:05:00 becomes "02:05 pm". Any failure is
     * printed, and dateView keeps its old text.
     */
    private void showDate(JSONObject booking) {
        try {
            SimpleDateFormat frmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            SimpleDateFormat frmtTime = new SimpleDateFormat("hh:mm a", Locale.US);
            JSONArray slots = booking.optJSONArray("slots");

            if (slots != null) {
                if (slots.length() > 0) {
                    JSONObject takenSlot = slots.optJSONObject(0);
                    if (takenSlot != null) {
                        dateView.setText(BookingHelper.formatDateString(takenSlot.optString("from")) + " " + frmtTime.format(frmt.parse(DateStringConverter.convert(takenSlot.optString("from")))).toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-picture layout: hides the single name, binds the pictures of the first and second
     * resources, and shows the summary line.
     */
    private void showResources(int resourceSize, JSONObject first, JSONObject second) {
        nameView.setVisibility(View.GONE);
        picSection2.setVisibility(View.VISIBLE);
        FeedViewUtils.bindProfilePicOnly(picSection, first);
        FeedViewUtils.bindProfilePicOnly(picSection2, second);
        selectedResourceView.setVisibility(View.VISIBLE);

        showResourceSummary(resourceSize, first, second);
    }

    /**
     * Summary example: size 2 gives "A and B " followed by the resource_selected string, and size
     * 5 gives "A, B and 3 more " followed by that string. showBookings only calls this path with a
     * size of at least 2.
     */
    private void showResourceSummary(int resourceSize, JSONObject first, JSONObject second) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(first.optString("name"));

        if (resourceSize == 2) {
            sb.append(" and ");
            sb.append(second.optString("name"));
        } else {
            sb.append(", ");
            sb.append(second.optString("name"));
            sb.append(" and ");
            sb.append(String.valueOf(resourceSize - 2));
            sb.append(" more");
        }
        sb.append(" ");
        sb.append(this.selectedResourceView.getContext().getString(R.string.resource_selected));


        this.selectedResourceView.setText(sb);
    }

    /**
     * Undoes the two-picture layout: the second picture and the summary are hidden and the name is
     * shown.
     */
    private void showSingleResource(JSONObject resource) {
        picSection2.setVisibility(View.GONE);
        selectedResourceView.setVisibility(View.GONE);
        nameView.setText(resource.optString("name"));
        FeedViewUtils.bindProfilePicOnly(picSection, resource);
        nameView.setVisibility(View.VISIBLE);
    }

    /**
     * Status "booked" is shown as "confirmed" passed through FeedViewUtils.capitalize, and other
     * statuses are shown as they are. Only booked, cancelled and pending set a color, so any other
     * status keeps the previous text color. A missing booking or an empty status hides the label.
     */
    private void showBookingStatus(JSONObject bookings) {

        if (bookings != null && !bookings.optString("booking_status").equals("")) {
            statusView.setVisibility(View.VISIBLE);

            if (bookings.optString("booking_status").equals("booked")) {
                statusView.setText(FeedViewUtils.capitalize("confirmed"));
            } else {
                statusView.setText(FeedViewUtils.capitalize(bookings.optString("booking_status")));
            }

            switch (bookings.optString("booking_status")) {
                case "booked":
                    statusView.setTextColor(this.statusView.getContext().getResources().getColor(R.color.resource_status_booked));
                    break;
                case "cancelled":
                    statusView.setTextColor(this.statusView.getContext().getResources().getColor(R.color.resource_status_cancelled));
                    break;
                case "pending":
                    statusView.setTextColor(this.statusView.getContext().getResources().getColor(R.color.resource_status_pending));
                    break;
            }
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindValue(JSONObject data, int position) {
        // fieldJson must be set before bindField and getCartData, since both read it.
        this.fieldJson = data;
        super.bindField(this.fieldJson);

        // Get booking from action or cart
        JSONObject bookings = getCartData();
        // The booking block and the add button are never shown together: a booking shows the
        // block, and no booking shows the add icon.
        if (bookings != null) {
            holderView.setVisibility(View.VISIBLE);
            this.addButton.setVisibility(View.GONE);
            showBookings(bookings);
        } else {
            holderView.setVisibility(View.GONE);
            this.addButton.setVisibility(View.VISIBLE);
        }

        // Fetched copies and disabled fields get the disabled background. The statusIcon
        // visibility set here is then overridden by updateClearButton, which also hides the icon
        // for missing or unbookable bookings.
        if (data.optBoolean("dataFetchSub") || fieldJson.optBoolean("disabled")) {
            itemView.setBackgroundColor(activity.theme.disabledBackgroundColor);
            statusIcon.setVisibility(View.GONE);
        } else {
            itemView.setBackgroundColor(activity.theme.backgroundColor);
            statusIcon.setVisibility(View.VISIBLE);
        }

        updateClearButton(bookings);
        showBookingStatus(bookings);
    }

    /**
     * For events other than "dataFetchSub", a field is copied into items only when inputs holds a
     * booking under its "_id". Because putSafe writes "dataFetchSub" before the copy is parsed,
     * both the caller's data and the copy are marked.
     */
    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {
        if (eventType.equals("dataFetchSub")) {
            fetchSubData(builder, items, data, eventType, inputs);
        } else {
            JSONObject bookings = inputs.optJSONObject(data.optString("_id"));
            if (bookings != null) {
                AppHelper.putSafe(data, "dataFetchSub", true);
                items.add(AppHelper.parseJson(data.toString()));
            }
        }
    }

    /**
     * Fetch events go through fetchSubData, and any other event adds an unchanged copy of the
     * field.
     */
    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {
        if (eventType.equals("dataFetchSub")) {
            fetchSubData(builder, items, data, eventType, inputs);
        } else {
            items.add(AppHelper.parseJson(data.toString()));
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {

    }

    @Override
    public void onResult() {

    }

    /**
     * Must run before bindValue. It casts the fragment's activity to AppFieldDisplyActivity and
     * caches every view this holder writes to.
     */
    @Override
    public void attachContext(RecordDetailFragment fragment) {
        this.formHost = fragment;
        this.activity = (AppFieldDisplyActivity) fragment.getActivity();
        this.labelView = (TextView) itemView.findViewById(R.id.lbl);
        this.picSection = itemView.findViewById(R.id.picSection);
        this.picSection2 = itemView.findViewById(R.id.picSection2);
        this.bookingIdView = (BoldAutoHideTextView) itemView.findViewById(R.id.bookingId);
        this.nameView = (TextView) itemView.findViewById(R.id.name);
        this.statusView = (TextView) itemView.findViewById(R.id.bookingStatus);
        this.selectedResourceView = (TextView) itemView.findViewById(R.id.selectdResource);
        this.dateView = (TextView) itemView.findViewById(R.id.date);
        this.durationView = (TextView) itemView.findViewById(R.id.duration);
        this.holderView = itemView.findViewById(R.id.holder);
        this.errorView = (TextView) itemView.findViewById(R.id.errorMsg);
        this.addButton = (ImageView) itemView.findViewById(R.id.addBtn);
        this.dividerView = itemView.findViewById(R.id.line);
        this.statusIcon = (ImageView) itemView.findViewById(R.id.clearButton);

        // Each picture section has its own "defText" view, found inside that section, and both are
        // set to 12sp text.
        defTextPicSection = (TextView) picSection.findViewById(R.id.defText);
        defTextPicSection2 = (TextView) picSection2.findViewById(R.id.defText);
        bookingIdView.setAutoHideView(itemView.findViewById(R.id.div));

        defTextPicSection.setTextSize(12f);
        defTextPicSection2.setTextSize(12f);

        // A tap opens ResourceManagementActivity for a result under REQUEST_RESOURCE_BOOKING.
        // "workingCopy" and "convertedNode" both carry the working copy, and "node" carries the
        // collected page data.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Intent intent = new Intent(v.getContext(), ResourceManagementActivity.class);
                intent.putExtra("field", fieldJson.toString());
                intent.putExtra("workingCopy", activity.getWorkingCopy().toString());
                intent.putExtra("node", activity.collectPageData().toString());
                intent.putExtra("convertedNode", activity.getWorkingCopy().toString());

                // is_cart_screen is true whenever an existing booking is sent as cart_data.
                // Fetched copies send their "data" object, and live fields send the node's value
                // as a string when that key exists.
                if (fieldJson.optString("sub_type").equals("dataFetchSub")) {
                    intent.putExtra("cart_data", getCartData().toString());
                    intent.putExtra("is_cart_screen", true);
                } else {
                    if (activity.getCurrentNode().opt(fieldJson.optString("_id")) != null) {
                        intent.putExtra("cart_data", activity.getCurrentNode().optString(fieldJson.optString("_id")));
                        intent.putExtra("is_cart_screen", true);
                    } else {
                        intent.putExtra("is_cart_screen", false);
                    }
                }

                fragment.startActivityForResult(intent, RecordDetailFragment.REQUEST_RESOURCE_BOOKING);
            }
        });

        // Clearing removes the booking from the current node and redraws only this row, which then
        // finds no booking and shows the add button.
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                fragment.adapter.notifyItemChanged(getAdapterPosition());
            }
        });

        applyTheme();
    }
}
