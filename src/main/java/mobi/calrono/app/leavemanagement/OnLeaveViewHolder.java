/*
 * Shows people on leave as a horizontally scrolling row of cards with sticky date headers.
 * bindData hands the cards to a LeaveCardAdapter and replaces the StickyHeaderDecoration with one
 * whose callbacks read the same card list. Header text turns each card's date into "Today",
 * "Tomorrow" or a day-and-month label. The "view all" text switches the activity to the on-leave
 * users screen.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.LeaveCardAdapter;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.LeaveCardData;
import mobi.calrono.app.views.CalronoTextView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class OnLeaveViewHolder extends BaseViewHolder {


    CalronoTextView viewAllText;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    LeaveCardAdapter adapter;

    StickyHeaderDecoration stickyDecoration;

    public OnLeaveViewHolder(View v, LeaveLandingActivity leaveLandingActivity) {
        super(v);

        viewAllText = (CalronoTextView) v.findViewById(R.id.txt_view_all_onleave);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_onleave_user);
        v.findViewById(R.id.empty_space);
        // The anonymous subclass turns off vertical scrolling and keeps horizontal scrolling on.
        layoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false) {


            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);

        //bind events
        viewAllText.setOnClickListener(view -> {
            leaveLandingActivity.switchScreen("on_leave_users_preview", null);
        });


        adapter = new LeaveCardAdapter(leaveLandingActivity);
        recyclerView.setAdapter(adapter);

    }

    private StickyHeaderDecoration.HeaderCallbacks createStickyProvider(List<LeaveCardData> models) {
        return new StickyHeaderDecoration.HeaderCallbacks() {
            // Reports true for every index inside the list and false only past its end.
            @Override
            public boolean isHeaderPosition(int pos) {

                if (pos >= models.size())
                    return false;

                models.get(pos).getDate();

                return true;
            }

            // Returns an empty string past the end of the list, for a null card or for a null
            // date, so the decoration never receives null text.
            @Override
            public CharSequence getHeaderText(int pos) {

                if (pos >= models.size())
                    return "";

                if (models.get(pos) == null)
                    return "";

                String date = "";
                if (models.get(pos).getDate() != null)
                    date = formatDate(models.get(pos).getDate());

                return date;
            }
        };
    }


    /**
     * The string is parsed by Joda's LocalDate constructor, so it must be in a form that
     * constructor accepts, such as ISO year-month-day. Today's date gives "Today" and the
     * following day gives "Tomorrow". Any other date, past or future, gives the day number and
     * short month name.
     */
    private String formatDate(String date) {
        int compare = LocalDate.now().compareTo(new LocalDate(date));
        if (compare == 0) {
            return "Today";
        } else {
            compare = LocalDate.now().plusDays(1).compareTo(new LocalDate(date));
            if (compare == 0)
                return "Tomorrow";
            else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM");
                return (new LocalDate(date)).toString(formatter);
            }

        }
    }


    @Override
    public void bindData(ArrayList<BaseData> models) {


        // With no models the adapter is emptied and the old decoration removed, so no headers are
        // left over an empty list.
        if (models.size() == 0) {
            ArrayList<LeaveCardData> list = new ArrayList<>();
            adapter.setCards(list);
            if (stickyDecoration != null)
                recyclerView.removeItemDecoration(stickyDecoration);
            return;
        }
        if (models.get(0) instanceof LeaveCardData) {
            LeaveCardData[] l = new LeaveCardData[models.size()];
            List<LeaveCardData> cards = Arrays.asList(models.toArray(l));
            adapter.setCards(cards);

            // The previous decoration is removed before a new one is added; otherwise decorations
            // would pile up with each bind.
            if (stickyDecoration != null)
                recyclerView.removeItemDecoration(stickyDecoration);
            // The new callbacks capture this bind's card list, so the header text matches the
            // cards the adapter now holds.
            stickyDecoration = new StickyHeaderDecoration(createStickyProvider(cards));
            recyclerView.addItemDecoration(stickyDecoration);
        }

    }

}
