/*
 * Feeds a RecyclerView with attendance history records, each a JSONObject taken from a JSONArray,
 * and draws them as per-user rows or as per-day rows. getItemViewType picks the holder class from
 * the two adapter-wide modes. Each holder's bind reads monitorType to decide which JSON fields go
 * into which labels, icons and bold spans. Both holders share ItemViewHolder.bind, which tags the
 * row with its position and sends clicks to the host activity. updateData swaps the array and both
 * modes together and redraws, so later binds read the new modes. Per-user rows also offer an
 * overflow menu to call, locate or message the record's author.
 */
package mobi.calrono.app.systemapps.attendance.history;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.util.PopupMenuHelper;
import mobi.calrono.app.util.TransitionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

class AttndHistoryAdapter extends RecyclerView.Adapter<AttndHistoryAdapter.ItemViewHolder> {

    /**
     * Backing records, replaced as a whole by updateData; each row reads its entry by adapter
     * position.
     */
    private JSONArray items;
    /**
     * Grouping mode: only MONTH produces day rows, and any other value produces per-user rows.
     */
    private Attnd.ViewType viewType;
    /**
     * Attendance state being listed: AT_WORK rows carry actions and times, while NOT_AT_WORK and
     * ON_LEAVE rows carry dates, sessions and leave types.
     */
    private Attnd.MonitorType monitorType;
    /**
     * Host screen supplying fonts, theme colours, the current period label and record clicks;
     * DayViewHolder also casts it to DayBreakup.
     */
    private AttendanceHistoryActivity activity;

    AttndHistoryAdapter(AttendanceHistoryActivity activity, Attnd.ViewType viewType, Attnd.MonitorType monitorType, JSONArray items) {
        this.activity = activity;
        this.viewType = viewType;
        this.monitorType = monitorType;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder vh;
        // The int parameter comes from getItemViewType, which encodes the field set through the
        // constructor or updateData and, for day rows, whether a leave mode is active.
        if (viewType != 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.attnd_hist_day_breakup_item, parent, false);
            vh = new DayViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.attnd_hist_user_breakup_item, parent, false);
            vh = new UserViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // optJSONObject returns null when the entry at this position is not a JSON object.
        holder.bind(items.optJSONObject(position), position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: MONTH with ON_LEAVE gives 2, MONTH with AT_WORK gives 1, and DAY with any
        // monitor type gives 0. Keeping 1 and 2 apart matters because DayViewHolder fixes its
        // fonts and visible views in its constructor from the mode current at creation, so a
        // holder built for leave rows is not recycled into a work row.
        if (!this.viewType.equals(Attnd.ViewType.MONTH)) {
            return 0;
        }
        return monitorType == Attnd.MonitorType.NOT_AT_WORK || monitorType == Attnd.MonitorType.ON_LEAVE ? 2 : 1;
    }

    void updateData(JSONArray items, Attnd.ViewType viewType, Attnd.MonitorType monitorType) {
        this.viewType = viewType;
        this.monitorType = monitorType;
        this.items = items;
        // A full redraw is needed because changing either mode can change the view type of every
        // row.
        notifyDataSetChanged();
    }

    /**
     * Row for one calendar day in MONTH mode; its constructor reads monitorType once, so the
     * styling chosen there stays with the holder for its whole life.
     */
    private class DayViewHolder extends ItemViewHolder {
        TextView firstLabel;
        TextView secondLabel;
        ImageView secondLabelImg;
        TextView thirdLabel;
        ImageView thirdLabelImg;
        TextView rightLabel;    //work time
        TextView fourthLabelLeft;
        TextView fifthLabel;
        ImageView syncFlagImg;
        LinearLayout fourthLabelLayout;
        TextView fourthLabelRight;
        TextView leaveTypeText;

        DayViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            updateVisibility();
            applyTextStyles();
        }

        /**
         * Parses a "dd MMM yyyy" date and reformats it through formatRelativeDate with pattern "dd
         * MMM"; returns null when parsing fails, which blanks the first label.
         */
        private String formatDate(String inputDate) {
            String formattedDate = null;
            Calendar cal = CalronoHelper.parseCalendar(inputDate, "dd MMM yyyy");
            if (cal != null) {
                formattedDate = CalronoHelper.formatRelativeDate(cal, "dd MMM");
            }
            return formattedDate;
        }

        private void bindViews(View itemView) {
            thirdLabelImg = itemView.findViewById(R.id.third_label_img);
            secondLabelImg = itemView.findViewById(R.id.second_label_img);
            firstLabel = itemView.findViewById(R.id.first_label);
            secondLabel = itemView.findViewById(R.id.second_label);
            thirdLabel = itemView.findViewById(R.id.third_label);
            rightLabel = itemView.findViewById(R.id.right_label);
            fourthLabelLayout = itemView.findViewById(R.id.fourth_label);
            fourthLabelLeft = itemView.findViewById(R.id.fourth_label_left);
            fourthLabelRight = itemView.findViewById(R.id.fourth_label_right);
            fifthLabel = itemView.findViewById(R.id.fifth_label);
            syncFlagImg = itemView.findViewById(R.id.sync_flag_img);
            leaveTypeText = itemView.findViewById(R.id.leaveType);
        }

        private void applyTextStyles() {
            if (monitorType != Attnd.MonitorType.NOT_AT_WORK && monitorType != Attnd.MonitorType.ON_LEAVE) {
                firstLabel.setTypeface(activity.fonts.getMediumFont());
                secondLabel.setTypeface(activity.fonts.getRegularFont());
                thirdLabel.setTypeface(activity.fonts.getRegularFont());
                rightLabel.setTypeface(activity.fonts.getBoldFont());
            } else {
                fourthLabelLeft.setTypeface(activity.fonts.getBoldFont());
                fourthLabelRight.setTypeface(activity.fonts.getRegularFont());
                fifthLabel.setTypeface(activity.fonts.getRegularFont());
                leaveTypeText.setTypeface(activity.fonts.getRegularFont());
            }
            firstLabel.setTextColor(activity.themeColors.primaryTextColor);
            secondLabel.setTextColor(activity.themeColors.primaryTextColor);
            thirdLabel.setTextColor(activity.themeColors.secondaryTextColor);
            fourthLabelLeft.setTextColor(activity.themeColors.primaryTextColor);
            fourthLabelRight.setTextColor(activity.themeColors.primaryTextColor);
            leaveTypeText.setTextColor(activity.themeColors.primaryTextColor);
            fifthLabel.setTextColor(activity.themeColors.secondaryTextColor);
        }

        /**
         * Acts only for the two leave modes; otherwise the layout defaults stay, and bind toggles
         * the third icon per row.
         */
        private void updateVisibility() {
            if (monitorType == Attnd.MonitorType.NOT_AT_WORK || monitorType == Attnd.MonitorType.ON_LEAVE) {
                thirdLabelImg.setVisibility(View.GONE);
                secondLabelImg.setVisibility(View.GONE);
                fourthLabelLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void bind(final JSONObject item, int position) {
            // super.bind must run first: it sets the row click listener, which
            // updateItemBackground then removes in non-AT_WORK modes. The reverse order would
            // leave leave rows clickable.
            super.bind(item, position);
            updateItemBackground(itemView);
            JSONObject breakUp;
            String totalTime;
            String action = null;
            String leaveSession = item.optString("session", null);
            // A missing action_sequence becomes -1, so such a row shows the sync flag only if -1
            // is among the selected positions.
            int actionSeq = item.optInt("action_sequence", -1);
            String opnTime = item.optString("date", null);

            if (monitorType == Attnd.MonitorType.AT_WORK) {
                leaveTypeText.setText("");

                String breakTime;
                totalTime = item.optString("total_time", null);
                breakTime = item.optString("display_time", "");
                // optString without a default yields an empty string for a missing key, and the
                // check below treats that as no action.
                action = item.optString("display_action");
                Log.v("Attnd_action", action);
                if (!action.equals("")) {
                    thirdLabelImg.setVisibility(View.VISIBLE);

                    // The trimmed value picks a localized prefix and icon; an automatic logout
                    // reuses the pause icon.
                    switch (action.trim()) {
                        case "login":
                        case "Started":
                            action = activity.getString(R.string.start_time_is) + " ";
                            thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_start);
                            break;
                        case "stopped":
                        case "logout":
                        case "End":
                            if (item.optBoolean("is_auto_logout")) {
                                action = activity.getString(R.string.auto_stopped_at) + " ";
                                thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_pause);
                            } else {
                                action = activity.getString(R.string.end_time_is) + " ";
                                thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_end);
                            }
                            break;
                        case "resume":
                            action = activity.getString(R.string.resume_at) + " ";
                            thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_start);
                            break;
                        case "pause":
                        case "paused":
                            action = activity.getString(R.string.pause_for) + " ";
                            thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_pause);
                            break;
                        default:
                            // unknown actions show only the time
                            action = "";
                            break;
                    }

                    // Example: prefix P plus a space, then time "09:30 AM", becomes "P 09:30 am",
                    // and the span bolds the last breakTime.length() characters, which is the
                    // time. For an unknown action the prefix is empty, so the whole text is bold.
                    action = action + breakTime.toLowerCase();
                    SpannableStringBuilder sb = new SpannableStringBuilder(action);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), action.length() - breakTime.length(), action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    thirdLabel.setText(sb);
                } else {
                    thirdLabelImg.setVisibility(View.GONE);
                    thirdLabel.setText(null);
                }

                try {
                    // Takes the last break_ups entry as the latest state. A missing array makes
                    // the chained call throw, and an empty one gives index -1, for which
                    // optJSONObject returns null. Either way breakUp ends up null and the status
                    // text is built from the whole record.
                    breakUp = item.optJSONArray("break_ups").optJSONObject(item.optJSONArray("break_ups").length() - 1);
                } catch (Exception e) {
                    breakUp = null;
                    e.printStackTrace();
                }
                opnTime = formatDate(opnTime);

                firstLabel.setText(opnTime);
                secondLabel.setText(Attnd.getStatusText(secondLabel.getContext(), breakUp != null ? breakUp : item));
                rightLabel.setText(totalTime);

                // Requires the host to be a DayBreakup, else the cast throws ClassCastException.
                // The sync flag marks rows whose action_sequence is among the selected positions.
                if (((DayBreakup) activity).selectedPositions.contains(actionSeq)) {
                    syncFlagImg.setVisibility(View.VISIBLE);
                } else {
                    syncFlagImg.setVisibility(View.GONE);
                }
            } else if (monitorType == Attnd.MonitorType.NOT_AT_WORK || monitorType == Attnd.MonitorType.ON_LEAVE) {
                // Example: a day of month 5 that falls on a Tuesday shows "5, " on the left and
                // the weekday name in the device locale on the right.
                Calendar cal = CalronoHelper.parseCalendar(opnTime, "dd MMM yyyy");
                if (cal != null) {
                    int dayNumber = cal.get(Calendar.DAY_OF_MONTH);
                    String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    String dateText = dayNumber + ", ";
                    fourthLabelLeft.setText(dateText);
                    fourthLabelRight.setText(dayName);
                    if (monitorType == Attnd.MonitorType.ON_LEAVE) {
                        leaveTypeText.setText(FeedViewUtils.capitalize(item.optString("type")));
                    } else {
                        leaveTypeText.setText("");
                    }
                }

                // Expands the short session codes into English phrases; any other value, including
                // null, is shown unchanged.
                if ("full".equals(leaveSession)) {
                    leaveSession = "full day";
                } else if ("first".equals(leaveSession)) {
                    leaveSession = "first half";
                } else if ("second".equals(leaveSession)) {
                    leaveSession = "second half";
                }
                fifthLabel.setText(leaveSession);
            }
        }
    }

    /**
     * Row for one person in non-MONTH views: name, employee id, then location and action or leave
     * details by mode, plus an overflow menu and a profile picture that act on the record's
     * author.
     */
    private class UserViewHolder extends ItemViewHolder {
        TextView firstLabel;
        TextView secondLabel;
        TextView thirdLabel;
        TextView rightLabel;
        ImageView overflowMenuIcon;
        ImageView thirdLabelImg;
        ImageView secondLabelImg;
        ImageView leaveTypeImg;
        TextView empIdText;
        TextView leaveTypeText;
        public LinearLayout profilePic;

        UserViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            applyTypefaces();
        }

        private void bindViews(View itemView) {
            overflowMenuIcon = itemView.findViewById(R.id.overflow_menu);
            thirdLabelImg = itemView.findViewById(R.id.third_label_img);
            secondLabelImg = itemView.findViewById(R.id.second_label_img);
            leaveTypeImg = itemView.findViewById(R.id.leave_type_img);
            profilePic = itemView.findViewById(R.id.user_profile_pic);
            firstLabel = itemView.findViewById(R.id.first_label);
            secondLabel = itemView.findViewById(R.id.second_label);
            thirdLabel = itemView.findViewById(R.id.third_label);
            rightLabel = itemView.findViewById(R.id.right_label);
            empIdText = itemView.findViewById(R.id.empId);
            leaveTypeText = itemView.findViewById(R.id.leave_type);
        }

        /**
         * The clicked view is ignored; the menu is always anchored to this row's overflow icon.
         */
        private void onOverflowClick(JSONObject item, View v) {
            showOverflowMenu(overflowMenuIcon, item);
        }

        /**
         * Stores the author as the current record through CalronoHelper, then plays the slide-up
         * transition.
         */
        private void onProfileClick(JSONObject author, View v) {
            CalronoHelper.saveRecordCurrent(activity, author);
            TransitionUtil.slideBottomToCenter(activity);
        }

        private void onMenuAction(MenuItem item, JSONObject owner) {
            final JSONObject author = owner.optJSONObject("author");
            final String phNumber = author != null ? author.optString("mobile", null) : null;
            // A missing author or number counts as invalid, and a present number must match the
            // platform phone pattern.
            final boolean isValidNumber = phNumber != null ? Patterns.PHONE.matcher(phNumber).matches() : false;

            switch (item.getItemId()) {
                case R.id.action_call:
                    if (!isValidNumber) {
                        final String msg = activity.getString(R.string.no_being_called_is_invalid);
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call, so it needs no call permission.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phNumber));
                        activity.startActivity(intent);
                    }

                    break;
                case R.id.action_loc:
                    // Network is checked before the author, so an offline user sees the network
                    // message even when the author is missing.
                    if (!CalronoHelper.isNetworkConnected(activity)) {
                        final String noNw = activity.getString(R.string.no_network_conn_available);
                        Toast.makeText(activity, noNw, Toast.LENGTH_SHORT).show();
                    } else if (author == null) {
                        final String msg = activity.getString(R.string.invalid_input_data);
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // The map screen gets the account id and the author serialised as a JSON
                        // string.
                        Intent intent = new Intent(activity, AttndMapView.class);
                        intent.putExtra("accountId", activity.accountId);
                        intent.putExtra("author", author.toString());
                        activity.startActivity(intent);
                    }
                    break;
                case R.id.action_chat:
                    // The break inside the if skips starting the chat when there is no author.
                    if (author == null) {
                        final String msg = activity.getString(R.string.invalid_input_data);
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    final Intent chatIntent = new Intent(activity, DetailedConversation.class);
                    chatIntent.putExtra("user", author.toString());
                    chatIntent.putExtra("conversation_page_entry_point", "entry_point_select_user");

                    activity.startActivity(chatIntent);
                    break;
            }
        }

        /**
         * Maps leave.session to localized text; returns null for a missing leave object or an
         * unknown session, which clears the label.
         */
        private String getLeaveSessionText(JSONObject item) {
            String type = null;
            JSONObject json = item.optJSONObject("leave");
            if (json != null) {
                String session = json.optString("session");
                if ("first".equals(session)) {
                    type = activity.getString(R.string.first_half);
                } else if ("second".equals(session)) {
                    type = activity.getString(R.string.second_half);
                } else if ("full".equals(session)) {
                    type = activity.getString(R.string.full_day_session_key);
                }
            }
            return type;
        }

        private void applyTypefaces() {
            firstLabel.setTypeface(activity.fonts.getBoldFont());
            secondLabel.setTypeface(activity.fonts.getRegularFont());
            empIdText.setTypeface(activity.fonts.getRegularFont());
            thirdLabel.setTypeface(activity.fonts.getRegularFont());
            rightLabel.setTypeface(activity.fonts.getBoldFont());
            secondLabel.setTextColor(activity.themeColors.secondaryTextColor);
            thirdLabel.setTextColor(activity.themeColors.secondaryTextColor);
        }

        /**
         * Builds the row menu from attnd_list_item_menu and adjusts it before showing. On API 11
         * and up the chat item is hidden when messaging is disabled for the account. Leave modes
         * always hide location. In AT_WORK, location stays only when the period label equals
         * today's label, and then display_action decides: login or Started shows it, logout, End
         * or paused hides it, and any other action keeps the inflated state.
         */
        private void showOverflowMenu(final ImageView imageView, final JSONObject owner) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                PopupMenu popup = new PopupMenuHelper(activity, imageView).createPopupMenu();
                popup.getMenuInflater().inflate(R.menu.attnd_list_item_menu, popup.getMenu());
                final boolean hasMessagingDisabled = DocumentHelper.hasMessagesDisabled(activity, activity.getAccountId());
                if (hasMessagingDisabled) popup.getMenu().findItem(R.id.action_chat).setVisible(false);

                if (monitorType == Attnd.MonitorType.NOT_AT_WORK || monitorType == Attnd.MonitorType.ON_LEAVE) {
                    popup.getMenu().findItem(R.id.action_loc).setVisible(false);
                } else if (monitorType == Attnd.MonitorType.AT_WORK) {
                    //Hide location menu item unless today's history is shown
                    if (activity.currentMonthText.getText().equals(AppConstants.todayLabel)) {
                        String action = owner.optString("display_action", "");
                        switch (action) {
                            case "login":
                            case "Started":
                                popup.getMenu().findItem(R.id.action_loc).setVisible(true);
                                break;
                            case "logout":
                            case "End":
                            case "paused":
                                popup.getMenu().findItem(R.id.action_loc).setVisible(false);
                                break;
                        }
                    } else {
                        popup.getMenu().findItem(R.id.action_loc).setVisible(false);
                    }
                }
                // The icon shows a pressed state while the popup is open, and the dismiss listener
                // restores it.
                imageView.setImageResource(R.drawable.overflow_menu_icon_on_click);
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        imageView.setImageResource(R.drawable.overflow_menu_icon);
                    }
                });
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onMenuAction(item, owner);
                        // Returning true marks the click as handled.
                        return true;
                    }
                });

                popup.show();
            } else {
                // Below API 11 an icon popup is used; leave modes hide location, and in AT_WORK
                // location is hidden only when the period is not today.
                PopupMenu popup = new PopupMenuHelper(activity, imageView).createIconPopupMenu();
                popup.getMenuInflater().inflate(R.menu.attnd_list_item_menu, popup.getMenu());

                if (monitorType == Attnd.MonitorType.NOT_AT_WORK || monitorType == Attnd.MonitorType.ON_LEAVE) {
                    popup.getMenu().findItem(R.id.action_loc).setVisible(false);
                } else if (monitorType == Attnd.MonitorType.AT_WORK) {
                    //Hide location menu item unless today's history is shown
                    if (!activity.currentMonthText.getText().equals(AppConstants.todayLabel)) {
                        popup.getMenu().findItem(R.id.action_loc).setVisible(false);
                    }
                }
                imageView.setImageResource(R.drawable.overflow_menu_icon_on_click);
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        imageView.setImageResource(R.drawable.overflow_menu_icon);
                    }
                });
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onMenuAction(item, owner);
                        return true;
                    }
                });

                popup.show();
            }
        }

        @Override
        void bind(final JSONObject item, int position) {
            super.bind(item, position);
            String action = null, breakTime, totalTime;

            final JSONObject author = item.optJSONObject("author");
            JSONObject company = item.optJSONObject("office");
            String name = null, employeeId;

            // The office name wins over display_location; an office object without a name falls
            // back to display_location.
            String branch = company != null ? company.optString("name", null) : null;
            String location = branch != null ? branch : item.optString("display_location", null);
            action = item.optString("display_action", null);
            // trimToNull turns a blank action into null, which the AT_WORK branch relies on to
            // hide the action line.
            action = CalronoHelper.trimToNull(action);
            breakTime = item.optString("display_time", null);
            totalTime = item.optString("total_time", null);

            if (author != null) {
                name = author.optString("name", null);
                // Falls back to first and last name; optString without a default returns empty
                // strings, so a record with neither shows a single space.
                if (name == null) {
                    String firstName = author.optString("firstname");
                    String lastName = author.optString("lastname");
                    name = firstName + " " + lastName;
                }
                author.optString("gender", null);
                author.optString("profile_pic_thumbnail", null);

                employeeId = author.optString("employee_id");
                // An empty employee_id clears the label, so a recycled row shows no leftover id.
                if (employeeId.equals("")) {
                    empIdText.setText("");
                } else {
                    empIdText.setText(employeeId);
                }
            } else {
                empIdText.setText("");
            }
            firstLabel.setText(name);

            // The listener is set again on each bind, so the menu acts on this row's current
            // record and not on the one the holder first showed.
            overflowMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOverflowClick(item, v);
                }
            });

            if (monitorType == Attnd.MonitorType.AT_WORK) {
                location = CalronoHelper.trimToNull(location);

                // A blank or missing location shows the not-found string.
                if (location == null || location.length() == 0) {
                    location = activity.getString(R.string.not_found);
                }
                secondLabelImg.setVisibility(View.VISIBLE);
                secondLabelImg.setImageResource(R.drawable.location);
                secondLabel.setText(location);

                breakTime = CalronoHelper.trimToNull(breakTime);
                // The line is hidden only when both action and time are blank; otherwise the text
                // defaults to "action: time" and known actions replace it with a formatted
                // resource.
                if (action == null && breakTime == null) {
                    thirdLabelImg.setVisibility(View.GONE);
                    thirdLabel.setText("");
                } else {
                    if (breakTime == null) breakTime = "";
                    // Example: action "resume" with time "10:00" matches no case below and shows
                    // "resume: 10:00".
                    String displayText = action + ": " + breakTime;
                    thirdLabelImg.setVisibility(View.VISIBLE);
                    if (action != null) {
                        switch (action) {
                            case "login":
                            case "Started":
                                displayText = activity.getString(R.string.start_time_, breakTime);
                                thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_start);
                                break;
                            case "logout":
                            case "End":
                                if (item.optBoolean("is_auto_logout")) {
                                    displayText = activity.getString(R.string.auto_stopped_at) + " " + breakTime;
                                    thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_pause);
                                } else {
                                    displayText = activity.getString(R.string.end_time_, breakTime);
                                    thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_end);
                                }
                                break;
                            case "paused":
                                displayText = activity.getString(R.string.action_for_time, action, breakTime);
                                thirdLabelImg.setImageResource(R.drawable.attnd_status_mini_pause);
                                break;
                        }
                    }
                    SpannableStringBuilder sb = new SpannableStringBuilder(displayText);
                    // Bolds the trailing breakTime.length() characters, which matches the time
                    // only while each resource used above puts the time at the end. With an empty
                    // time the span has zero length.
                    sb.setSpan(new StyleSpan(Typeface.BOLD), displayText.length() - breakTime.length(), displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    thirdLabelImg.setVisibility(View.VISIBLE);
                    thirdLabel.setText(sb);
                }

                // A blank total time clears the right label.
                totalTime = CalronoHelper.trimToNull(totalTime);
                rightLabel.setText(totalTime);
            } else if (monitorType == Attnd.MonitorType.NOT_AT_WORK) {
                // Shows designations in their own case; setAllCaps(false) undoes any caps styling
                // from the layout.
                secondLabel.setText(author != null ? author.optString("designations") : "");
                secondLabel.setAllCaps(false);
                secondLabelImg.setVisibility(View.GONE);
            } else if (monitorType == Attnd.MonitorType.ON_LEAVE) {
                secondLabelImg.setVisibility(View.GONE);

                JSONObject leaveJson = item.optJSONObject("leave");
                if (leaveJson != null) {
                    String leaveType = leaveJson.optString("type");
                    if (!leaveType.equals("")) {
                        secondLabel.setText(FeedViewUtils.capitalize(leaveType));
                    }
                }
                // A missing or unknown session gives null here, which clears the text.
                leaveTypeText.setText(getLeaveSessionText(item));

                leaveTypeText.setVisibility(View.VISIBLE);
                leaveTypeImg.setVisibility(View.VISIBLE);
            }

            LinearLayout profilePicBg = profilePic;
            // The picture is bound at 50 dp converted to pixels, and the author may be null here.
            final int pxSize = CalronoHelper.dpToPx(50, activity);
            FeedViewUtils.bindProfilePicWithLoader(profilePicBg, author, pxSize);

            profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProfileClick(author, v);
                }
            });
        }

    }

    /**
     * Base holder shared by both row kinds; subclasses call super.bind before their own work.
     */
    abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Passes the whole list; the clicked row's position travels in the view tag set in bind.
         */
        void onItemClicked(View v) {
            activity.onRecordClicked(v, items);
        }

        void bind(final JSONObject item, int position) {
            itemView.setTag(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
        }
    }

    // utility methods

    private void updateItemBackground(View itemView) {
        // AT_WORK rows keep their click listener and get the click_effect drawable. Other modes
        // remove the listener set in ItemViewHolder.bind and use the plain theme background.
        if (monitorType.equals(Attnd.MonitorType.AT_WORK)) {
            // setBackground exists from API 16; older releases use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                itemView.setBackground(ContextCompat.getDrawable(activity, R.drawable.click_effect));
            } else {
                //noinspection deprecation
                itemView.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.click_effect));
            }
        } else {
            itemView.setOnClickListener(null);
            itemView.setBackgroundColor(activity.themeColors.backgroundColor);
        }
    }

}
