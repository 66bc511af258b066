/*
 * Binds a My Day card that lists up to five leave requests in five fixed row views from the
 * layout, each with an avatar, name, date label, duration and status mark. bind stores the model,
 * then either fills each slot from the matching entry of the model's leaves array or hides it.
 * Filling a row formats the dates relative to today, turns the duration into a day count, and
 * attaches a click that opens ManagerLeaveAction for that leave. The stored model must be set by
 * bind before any click, because the launch reads its _id.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.ManagerLeaveAction;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;
import mobi.calrono.app.myday.utils.AvatarUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveViewHolder extends BaseViewHolder {

    /**
     * Five parallel slots: indexes 0 to 4 in hideLeaveItem and bindLeaveItem map to the first
     * through fifth row. Each slot's child views are looked up inside its own row, so all rows can
     * share the same child ids.
     */
    private View firstLeaveItem, secondLeaveItem, thirdLeaveItem, fourthLeaveItem, fifthLeaveItem;
    private ImageView firstProfilePicture, secondProfilePicture, thirdProfilePicture, fourthProfilePicture,
            fifthProfilePicture;
    private TextView firstName, secondName, thirdName, fourthName, fifthName, firstTime, secondTime, thirdTime,
            fourthTime, fifthTime, firstAmount, secondAmount, thirdAmount, fourthAmount, fifthAmount;
    ImageView firstApprovalTick, secondApprovalTick, thirdApprovalTick, fourthApprovalTick, fifthApprovalTick;
    private TextView titleView;

    /**
     * Set on each bind and read when a row is clicked. The listeners are only attached during
     * bind, so a click always comes after the model is set.
     */
    MyDayLeaveModel leaveModel;
    CalronoMyDayFragment fragment;
    JSONObject accountDetails;

    /**
     * Stores the account details and the fragment used when a row is clicked. It caches every row
     * and child view once, so bind does no view lookups.
     */
    LeaveViewHolder(View itemView, JSONObject accountDetails, CalronoMyDayFragment fragment) {
        super(itemView);

        this.accountDetails = accountDetails;
        titleView = itemView.findViewById(R.id.title);

        this.fragment = fragment;

        firstLeaveItem = itemView.findViewById(R.id.leaveItem1);
        secondLeaveItem = itemView.findViewById(R.id.leaveItem2);
        thirdLeaveItem = itemView.findViewById(R.id.leaveItem3);
        fourthLeaveItem = itemView.findViewById(R.id.leaveItem4);
        fifthLeaveItem = itemView.findViewById(R.id.leaveItem5);

        firstProfilePicture = firstLeaveItem.findViewById(R.id.leave_profile_picture);
        secondProfilePicture = secondLeaveItem.findViewById(R.id.leave_profile_picture);
        thirdProfilePicture = thirdLeaveItem.findViewById(R.id.leave_profile_picture);
        fourthProfilePicture = fourthLeaveItem.findViewById(R.id.leave_profile_picture);
        fifthProfilePicture = fifthLeaveItem.findViewById(R.id.leave_profile_picture);

        firstName = firstLeaveItem.findViewById(R.id.leave_name_textView);
        secondName = secondLeaveItem.findViewById(R.id.leave_name_textView);
        thirdName = thirdLeaveItem.findViewById(R.id.leave_name_textView);
        fourthName = fourthLeaveItem.findViewById(R.id.leave_name_textView);
        fifthName = fifthLeaveItem.findViewById(R.id.leave_name_textView);

        firstTime = firstLeaveItem.findViewById(R.id.leave_time_textView);
        secondTime = secondLeaveItem.findViewById(R.id.leave_time_textView);
        thirdTime = thirdLeaveItem.findViewById(R.id.leave_time_textView);
        fourthTime = fourthLeaveItem.findViewById(R.id.leave_time_textView);
        fifthTime = fifthLeaveItem.findViewById(R.id.leave_time_textView);

        firstAmount = firstLeaveItem.findViewById(R.id.leave_amount_textView);
        secondAmount = secondLeaveItem.findViewById(R.id.leave_amount_textView);
        thirdAmount = thirdLeaveItem.findViewById(R.id.leave_amount_textView);
        fourthAmount = fourthLeaveItem.findViewById(R.id.leave_amount_textView);
        fifthAmount = fifthLeaveItem.findViewById(R.id.leave_amount_textView);

        firstApprovalTick = firstLeaveItem.findViewById(R.id.leave_approval_tick_imageView);
        secondApprovalTick = secondLeaveItem.findViewById(R.id.leave_approval_tick_imageView);
        thirdApprovalTick = thirdLeaveItem.findViewById(R.id.leave_approval_tick_imageView);
        fourthApprovalTick = fourthLeaveItem.findViewById(R.id.leave_approval_tick_imageView);
        fifthApprovalTick = fifthLeaveItem.findViewById(R.id.leave_approval_tick_imageView);
    }

    /**
     * Positions outside 0 to 4 match no case and do nothing.
     */
    private void hideLeaveItem(int position){
        switch (position){
            case 0:
                firstLeaveItem.setVisibility(View.GONE);
                break;
            case 1:
                secondLeaveItem.setVisibility(View.GONE);
                break;
            case 2:
                thirdLeaveItem.setVisibility(View.GONE);
                break;
            case 3:
                fourthLeaveItem.setVisibility(View.GONE);
                break;
            case 4:
                fifthLeaveItem.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Drops a fractional part that is exactly "0": "1.0" gives "1", while "1.5", "1.50" and "2"
     * come back unchanged. Only the piece after the first dot is compared, so "1.0.5" also gives
     * "1".
     */
    private String stripTrailingZero(String duration){
        if (duration.split("\\.").length > 1 && duration.split("\\.")[1].equals("0")){
            return duration.split("\\.")[0];
        } else {
            return duration;
        }
    }

    // Describes the leave's date range relative to today
    private String formatLeaveDates(JSONObject leave) throws ParseException {
        String startDate = leave.optJSONObject("applied_from").optString("date");
        String endDate = leave.optJSONObject("applied_to").optString("date");

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat formattedDate = new SimpleDateFormat("d MMM, EEE");

        // Both dates must be day-month-year separated by dashes. A string that cannot be parsed
        // throws ParseException, which bindLeaveItem catches.
        Date startLeave = dateFormat.parse(startDate);
        Date endLeave = dateFormat.parse(endDate);
        // Formatting the current time and parsing it back drops the time of day. This gives local
        // midnight of today, which can be compared with the parsed dates by exact millisecond
        // value.
        Date todayDate = dateFormat.parse(dateFormat.format(new Date(System.currentTimeMillis())));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(todayDate);
        // Adding one day to that midnight gives tomorrow's midnight. Calendar handles month and
        // year rollover, so the last day of a month yields the first day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowTime = calendar.getTimeInMillis();

        // Equal start and end text means a one-day leave, shown as a single label. For example,
        // when today is the 5th, a leave on the 6th gives "Tommorow", and a leave on the 9th gives
        // the date in "d MMM, EEE" form.
        if (startDate.equals(endDate)){
            if (todayDate.getTime() == startLeave.getTime()){
                return "Today";
            } else if (tomorrowTime == startLeave.getTime()){
                return "Tommorow";
            }
            else {
                return formattedDate.format(startLeave);
            }
        } else {
            // A range joins a start label and an end label with " - ". The start can become Today
            // or Tommorow. The end is only checked against tomorrow, so an end equal to today is
            // printed as a date.
            StringBuilder stringBuilder =  new StringBuilder();

            if (todayDate.getTime() == startLeave.getTime()){
                stringBuilder.append("Today");
            } else if (tomorrowTime == startLeave.getTime()){
                stringBuilder.append("Tommorow");
            } else {
                stringBuilder.append(formattedDate.format(startLeave));
            }

            stringBuilder.append(" - ");

            if (tomorrowTime == endLeave.getTime()){
                stringBuilder.append("Tommorow");
            } else {
                stringBuilder.append(formattedDate.format(endLeave));
            }

            return stringBuilder.toString();
        }
    }

    /**
     * The five click handlers do the same thing: each forwards its leave to openLeaveAction and
     * ignores the clicked view.
     */
    private void onFirstItemClick(JSONObject leave, View v){
        openLeaveAction(leave);
    }
    private void onSecondItemClick(JSONObject leave, View v){
        openLeaveAction(leave);
    }
    private void onThirdItemClick(JSONObject leave, View v){
        openLeaveAction(leave);
    }
    private void onFourthItemClick(JSONObject leave, View v){
        openLeaveAction(leave);
    }
    private void onFifthItemClick(JSONObject leave, View v){
        openLeaveAction(leave);
    }

    private void openLeaveAction(JSONObject leave){
        // putSafe is called on the leave before it is serialised, so whatever it writes is carried
        // in the notification_data extra.
        CalronoHelper.putSafe(leave, "action", "applied");
        Intent i = new Intent(itemView.getContext(), ManagerLeaveAction.class);
        i.putExtra("accountDetailsDto", accountDetails.toString());
        i.putExtra("notification_data", leave.toString());
        i.putExtra("myday", true);
        // The model's _id travels as dataPosition, not the index of the clicked row.
        i.putExtra("dataPosition", leaveModel._id);
        i.putExtra("notification", true);
        // Started through the fragment, so the fragment's onActivityResult receives the result
        // under request code 79.
        fragment.startActivityForResult(i,79);
    }


    private void loadProfilePicture(String user, String pic, ImageView imageView, String color){
        AvatarUtils.setAvatar(imageView, pic, user, color);
    }

    /**
     * Takes the user's name and thumbnail from the leave's user object and the date label from
     * formatLeaveDates. If the dates fail to parse, the stack trace is printed and the label stays
     * empty.
     */
    private void bindLeaveItem(int position, JSONObject leave){

        String user = leave.optJSONObject("user").optString("name");
        String leaveDate = "";
        try {
            leaveDate = formatLeaveDates(leave);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String pic = leave.optJSONObject("user").optString("profile_pic_thumbnail");
        String duration = "";

        // The duration text must parse as a number; otherwise parseDouble throws
        // NumberFormatException and the row is not bound. Only a value of exactly 1 takes the
        // singular: "1.0" gives "1 Day", "0.5" gives "0.5 Days" and "2.0" gives "2 Days".
        if(Double.parseDouble(leave.optString("duration")) == 1){
            duration=stripTrailingZero(leave.optString("duration")) + " Day";
        } else {
            duration=stripTrailingZero(leave.optString("duration")) + " Days";
        }

        // Each case fills its own slot in the same way. The slot is made visible again because an
        // earlier bind of this recycled holder may have hidden it.
        switch (position){
            case 0:
                firstLeaveItem.setVisibility(View.VISIBLE);
                firstName.setText(user);
                firstTime.setText(leaveDate);
                firstAmount.setText(duration);

                loadProfilePicture(user, pic, firstProfilePicture, leave.optString("pic_color"));

                // The listener is replaced on every bind and captures this leave, so a click opens
                // the leave most recently bound to the row.
                firstLeaveItem.setOnClickListener(v -> onFirstItemClick(leave, v));

                // Approved shows a green tick and rejected shows a cross. Any other status makes
                // the mark INVISIBLE rather than GONE, so it keeps its space and the row layout
                // does not shift.
                if(leave.optString("status").equals("approved")){
                    firstApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
                    firstApprovalTick.setVisibility(View.VISIBLE);
                }  else if(leave.optString("status").equals("rejected")){
                    firstApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
                    firstApprovalTick.setVisibility(View.VISIBLE);

                } else {
                    firstApprovalTick.setVisibility(View.INVISIBLE);
                }

                break;
            // Cases 1 to 4 repeat case 0 for the second to fifth slots.
            case 1:
                secondLeaveItem.setVisibility(View.VISIBLE);
                secondName.setText(user);
                secondTime.setText(leaveDate);
                secondAmount.setText(duration);

                loadProfilePicture(user, pic, secondProfilePicture, leave.optString("pic_color"));

                secondLeaveItem.setOnClickListener(v -> onSecondItemClick(leave, v));

                if(leave.optString("status").equals("approved")){
                    secondApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
                    secondApprovalTick.setVisibility(View.VISIBLE);
                }  else if(leave.optString("status").equals("rejected")){
                    secondApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
                    secondApprovalTick.setVisibility(View.VISIBLE);

                } else {
                    secondApprovalTick.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                thirdLeaveItem.setVisibility(View.VISIBLE);
                thirdName.setText(user);
                thirdTime.setText(leaveDate);
                thirdAmount.setText(duration);

                loadProfilePicture(user, pic, thirdProfilePicture, leave.optString("pic_color"));

                thirdLeaveItem.setOnClickListener(v -> onThirdItemClick(leave, v));

                if(leave.optString("status").equals("approved")){
                    thirdApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
                    thirdApprovalTick.setVisibility(View.VISIBLE);
                }  else if(leave.optString("status").equals("rejected")){
                    thirdApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
                    thirdApprovalTick.setVisibility(View.VISIBLE);

                } else {
                    thirdApprovalTick.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                fourthLeaveItem.setVisibility(View.VISIBLE);
                fourthName.setText(user);
                fourthTime.setText(leaveDate);
                fourthAmount.setText(duration);

                loadProfilePicture(user, pic, fourthProfilePicture, leave.optString("pic_color"));

                fourthLeaveItem.setOnClickListener(v -> onFourthItemClick(leave, v));

                if(leave.optString("status").equals("approved")){
                    fourthApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
                    fourthApprovalTick.setVisibility(View.VISIBLE);
                }  else if(leave.optString("status").equals("rejected")){
                    fourthApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
                    fourthApprovalTick.setVisibility(View.VISIBLE);

                } else {
                    fourthApprovalTick.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                fifthLeaveItem.setVisibility(View.VISIBLE);
                fifthName.setText(user);
                fifthTime.setText(leaveDate);
                fifthAmount.setText(duration);

                loadProfilePicture(user, pic, fifthProfilePicture, leave.optString("pic_color"));

                fifthLeaveItem.setOnClickListener(v -> onFifthItemClick(leave, v));

                if(leave.optString("status").equals("approved")){
                    fifthApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
                    fifthApprovalTick.setVisibility(View.VISIBLE);
                }  else if(leave.optString("status").equals("rejected")){
                    fifthApprovalTick.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
                    fifthApprovalTick.setVisibility(View.VISIBLE);

                } else {
                    fifthApprovalTick.setVisibility(View.INVISIBLE);
                }
                break;
        }

    }

    @Override
    public void bind(MyDayBaseModel model) {
        // The cast throws ClassCastException if this holder is bound to a model of another type.
        leaveModel = (MyDayLeaveModel) model;

        titleView.setText(leaveModel.name);

        JSONArray leaves = leaveModel.leaves;

        // At most five leaves are shown; entries past index 4 are not displayed. Slots beyond the
        // array's length are hidden: with three leaves, slots 0 to 2 are filled and slots 3 and 4
        // are set to GONE.
        if (leaves != null && leaves.length() > 0){
            for (int i=0; i<5; i++){
                if (i < leaves.length()){
                    bindLeaveItem(i, leaves.optJSONObject(i));
                } else {
                    hideLeaveItem(i);
                }
            }
        } else {
            // A null or empty array hides every slot and leaves only the title.
            firstLeaveItem.setVisibility(View.GONE);
            secondLeaveItem.setVisibility(View.GONE);
            thirdLeaveItem.setVisibility(View.GONE);
            fourthLeaveItem.setVisibility(View.GONE);
            fifthLeaveItem.setVisibility(View.GONE);
        }
    }

}
