/*
 * Shows a bottom sheet with edit, cancel and delete options for one event, hiding options based on
 * the event's check-in window and its canceled flag. Two helpers compare the current time with
 * that window, and onCreateView uses them to set visibility. Each option dismisses the sheet
 * first. Edit opens NewEventActivity for the event. Cancel and delete ask for confirmation, then
 * pass an action bundle to the host activity through the BundleListener that onAttach obtains.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.util.DateUtils2;

public class EventOptionsSheet extends BottomSheetDialogFragment{

    LinearLayout editButton, cancelButton, deleteButton;
    String eventId, source;
    BaseFeeds event;

    EventOptionsSheet(String eventId, String source, BaseFeeds detail){
        this.eventId = eventId;
        this.source = source;
        this.event = detail;
    }

    /**
     * True once the current time is past the end date plus checkin_close minutes, where 0 means
     * 30. For example, an end of 18:00 with a close of 0 gives 18:30, so 18:31 returns true and
     * 18:30 returns false. The end date goes through FeedViewUtils.formatDate before being parsed
     * with the dd-MM-yyyy HH:mm:ss pattern.
     */
    private boolean isAfterCheckinWindow(){
        Date endDate = DateUtils2.parseDate(FeedViewUtils.formatDate(event.getEnd_date()), "dd-MM-yyyy HH:mm:ss");
        Date now = Calendar.getInstance().getTime();
        int closeMins = event.getCheckin_close();
        if(closeMins == 0){
            closeMins = 30;
        }

        Calendar windowClose = Calendar.getInstance();
        windowClose.setTime(endDate);
        windowClose.add(Calendar.MINUTE, closeMins);

        return now.after(windowClose.getTime());
    }

    /**
     * True while the current time is earlier than the start date minus checkin_open minutes, with
     * 0 again meaning 30. The minutes are negated so that Calendar.add moves backwards: a 10:00
     * start with an open of 15 gives 09:45, so 09:40 returns true. The start string is parsed
     * directly with the same pattern.
     */
    private boolean isBeforeCheckinWindow(){
        Date startDate = DateUtils2.parseDate(event.getStart_date(), "dd-MM-yyyy HH:mm:ss");
        Date now = Calendar.getInstance().getTime();
        int openMins = event.getCheckin_open();
        if(openMins == 0){
            openMins = 30;
        }
        openMins = -1 * openMins;

        Calendar windowOpen = Calendar.getInstance();
        windowOpen.setTime(startDate);
        windowOpen.add(Calendar.MINUTE, openMins);

        return now.before(windowOpen.getTime());
    }

    BundleListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BundleListener, or this cast throws ClassCastException
        // when the sheet attaches.
        listener = (BundleListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.RoundedCornerBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_event_details, container, false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        editButton = (LinearLayout) view.findViewById(R.id.edit);
        cancelButton =  (LinearLayout)view.findViewById(R.id.cancel);
        deleteButton = (LinearLayout) view.findViewById(R.id.delete);

        // Edit is hidden while the check-in window is open (neither before nor after it) and for
        // canceled events, so it shows only before the window opens or after it closes.
        if((!isBeforeCheckinWindow() && !isAfterCheckinWindow()) || event.getCanceled()){
            editButton.setVisibility(View.GONE);
        }else{
            editButton.setVisibility(View.VISIBLE);
        }

        // Cancel is offered only before the check-in window opens, and only for events not already
        // canceled.
        if(!isBeforeCheckinWindow() || event.getCanceled()){
            cancelButton.setVisibility(View.GONE);
        }else{
            cancelButton.setVisibility(View.VISIBLE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                Intent intent = new Intent(getActivity(), NewEventActivity.class);
                intent.putExtra("_id", eventId);
                intent.putExtra("mode", "edit");
                intent.putExtra("source", source);

                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                FeedViewUtils.showAlertDialog(getActivity(), "Are you sure to cancel event?", R.drawable.icon_delete_header, getResources().getColor(R.color.logout_header), (d) -> sendCancel(d));
            }

            // On confirmation, the shared FeedViewUtils.currentDialog is hidden and the activity
            // receives a bundle whose action is cancel; the cancellation itself is left to the
            // listener.
            private void sendCancel(View d){
                FeedViewUtils.currentDialog.hide();
                Bundle args = new Bundle();
                args.putString("action", "cancel");
                listener.onBundleReceived(args);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                FeedViewUtils.showDialogSafely(getActivity(), "Are you sure to delete?", R.drawable.icon_delete_header,  getResources().getColor(R.color.logout_header), (d) -> sendDelete(d), null, getString(R.string.delete));
            }

            // Same steps as cancel, but the listener receives delete; the delete option's
            // visibility is never changed in this class.
            private void sendDelete(View d){
                FeedViewUtils.currentDialog.hide();
                Bundle args = new Bundle();
                args.putString("action", "delete");
                listener.onBundleReceived(args);
            }
        });

        return view;
    }


}
