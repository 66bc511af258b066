/*
 * Lists the current account's holidays that fall after the present moment. All the work happens
 * once, on the first onCreateView, and only under LeaveLandingActivity: the account id and holiday
 * profiles are read from CacheStore, the first profile's "holidays" string is parsed,
 * filterUpcomingHolidays keeps the future entries, and the result either feeds
 * HolidayPreviewAdapter or shows the no-data layout. The options-menu hook only sets the action
 * bar title.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.HolidayPreviewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidaysPreviewFragment extends Fragment {

    View root, noDataLayout;
    RecyclerView holidayList;
    HolidayPreviewAdapter adapter;
    LeaveLandingActivity activity;
    /**
     * Full, unfiltered holiday list of the first cached profile.
     */
    private JSONArray holidays;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Under any other host the inflated view is returned with no adapter, and the no-data
        // layout keeps its layout visibility.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_holidays_preview, container, false);
            bindViews(root);
            if (getActivity() instanceof LeaveLandingActivity) {
                activity = (LeaveLandingActivity) getActivity();
                setHasOptionsMenu(true);
                // The cache key joins the prefix and the account id, so account "a1" reads
                // "holidayProfiles_a1".
                String accountId = CacheStore.getString(activity.getApplicationContext(),"currentAccountId");
                // Without a cached profile the list is empty and the no-data layout is shown.
                JSONArray holidayProfiles = CacheStore.getJsonArray(activity.getApplicationContext(),"holidayProfiles_"+accountId);
                // Only the first profile in the cached array is used.
                JSONObject holidayProfile = holidayProfiles == null ? null : holidayProfiles.optJSONObject(0);
                JSONArray obj = holidayProfile == null ? new JSONArray() : CalronoHelper.parseJsonArray(holidayProfile.optString("holidays"));
                holidays = obj;
                JSONArray upcomingHolidays = filterUpcomingHolidays(obj);
                if (upcomingHolidays.length() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    adapter = new HolidayPreviewAdapter(upcomingHolidays);
                    noDataLayout.setVisibility(View.GONE);
                    holidayList.setAdapter(adapter);
                    holidayList.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
                }
            }
        }

        return root;
    }

    /**
     * A holiday with "to_date" is judged by that date, otherwise by "from_date", both parsed as
     * dd-MM-yyyy. The comparison with the current instant is strict, so only dates after now
     * qualify, and input order is kept.
     */
    private JSONArray filterUpcomingHolidays(JSONArray allHolidays) {
        List<JSONObject> upcomingHolidays = new ArrayList<>();
        Date currentDate = new Date();

        for (int i = 0; i < allHolidays.length(); i++) {
            JSONObject holiday = allHolidays.optJSONObject(i);
            Date holidayDate;

            if (holiday.has("to_date")) {
                holidayDate = CalronoHelper.parseDate(holiday.optString("to_date"), "dd-MM-yyyy");
                if (holidayDate.compareTo(currentDate) > 0)
                    upcomingHolidays.add(holiday);
            } else {
                holidayDate = CalronoHelper.parseDate(holiday.optString("from_date"), "dd-MM-yyyy");
                if (holidayDate.compareTo(currentDate) > 0)
                    upcomingHolidays.add(holiday);
            }
        }

        return new JSONArray(upcomingHolidays);
    }

    private void bindViews(View view) {
        holidayList = view.findViewById(R.id.rv_holiday_list);
        noDataLayout = view.findViewById(R.id.no_data_layout);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu items are inflated; this only sets the title, and it relies on the
        // setHasOptionsMenu call in onCreateView.
        activity.getSupportActionBar().setTitle(getString(R.string.holidays));
    }
}
