/*
 * Shows one day of stored tracking points on a map tab and a list tab, filtered by activity or
 * accuracy and by a time window. Loads run on AsyncTasks against AppDatabase and pass their JSON
 * to parsePoints, which builds TrackingPoints for displayPoints. displayPoints sorts them into
 * allPoints and sets the window, and applyFilter sends the matching subset to both fragments and
 * the count label. The first load waits for the map fragment's ready callback; the date picker and
 * mode spinner reload, while the filter spinner and the time labels only refilter.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RawTrackingPointsActivity extends FragmentActivity implements MapReadyListener, Runnable {
    private String accountId;
    /**
     * The filtered subset last shown; it is replaced on every applyFilter call and read by the
     * average accuracy toast.
     */
    public ArrayList<TrackingPoint> points;
    private TrackingMapFragment mapFragment;
    public PointsListFragment listFragment;
    private Spinner spinner, modeSpinner;
    private TextView pointCountView;
    public TextView deleteLogsView;
    /**
     * The day being viewed; the date picker changes its day, month and year, and loadByMode
     * formats it as yyyy-MM-dd.
     */
    public Calendar calendar = Calendar.getInstance();
    public TextView avgAccuracyView;
    /**
     * Holds either an entry of filterNames, where entry 0 means no activity filter, or the word
     * "accuracy" set by the filter spinner.
     */
    private String filter;
    /**
     * Upper bound compared with each point's accuracy, used only while filter is "accuracy".
     */
    private float accuracyLimit;
    /**
     * JSON handed to the static map screen; it stays null until the first full load.
     */
    private JSONArray rawPoints;
    private String[] filterNames;
    private boolean running;
    TextView fromView, toView, dateView;
    /**
     * Inclusive bounds of the time window; applyFilter needs both set, which displayPoints does
     * whenever it receives at least one point.
     */
    Date fromDate, toDate;
    private Handler handler;
    /**
     * Every point of the last load, sorted by time and unfiltered; null until the first load
     * finishes.
     */
    private ArrayList<TrackingPoint> allPoints;

    /**
     * Both ends are inclusive, so a point stamped exactly at fromDate or toDate is kept; toBeAdded
     * lets every filter branch share this one range check.
     */
    private void addIfInRange(ArrayList<TrackingPoint> points, TrackingPoint p, boolean toBeAdded) {
        if ((p.getDateTime().after(fromDate) || p.getDateTime().equals(fromDate)) &&
                (p.getDateTime().before(toDate) || p.getDateTime().equals(toDate))) {
            if (toBeAdded)
                points.add(p);
        }
    }

    @Override
    public void onMapPrepared() {
        // Called by the map fragment through MapReadyListener, so the first load waits until the
        // map can take points.
        loadToday();
    }

    private void loadToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        loadPoints(sdf.format(new Date()));
    }

    private void loadByMode(final int mode) {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                // Mode 0 runs the same account-scoped query as loadPoints; other modes pass the
                // mode number to the raw data query with no account id.
                if (mode == 0)
                    return AppDatabase.getInstance(getApplicationContext()).getTripMeterData(CalronoHelper.formatCalendar(calendar, "yyyy-MM-dd"), accountId);
                return db.getTripMeterRawData(mode, CalronoHelper.formatCalendar(calendar, "yyyy-MM-dd"));
            }

            @Override
            protected void onPostExecute(JSONArray points) {
                super.onPostExecute(points);
                parsePoints(points);
            }
        }.execute();
    }

    private void loadPoints(String date) {
        new AsyncTask<String, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(String... params) {
                // Runs off the main thread; only onPostExecute, on the main thread, reaches the
                // views through parsePoints.
                return AppDatabase.getInstance(getApplicationContext()).getTripMeterData(params[0],accountId);
            }

            @Override
            protected void onPostExecute(JSONArray points) {
                super.onPostExecute(points);
                parsePoints(points);
            }
        }.execute(date);
    }

    private void parsePoints(JSONArray result) {
        try {
            ArrayList<TrackingPoint> points = new ArrayList<>();
            if (result != null && result.length() > 0) {
                for (int i = 0; i < result.length(); i++) {
                    // Missing keys fall back to the opt defaults: empty strings, 0 for ints and
                    // NaN for doubles, so a point without accuracy stores the text "NaN".
                    JSONObject p = result.optJSONObject(i);
                    TrackingPoint point = new TrackingPoint();
                    point.setAddress(p.optString("address"));
                    point.setDate(p.optString("timestamp"));
                    point.parseTimestamp(p.optString("created_at"));
                    point.setType(p.optInt("interval"));
                    point.setActivity(p.optString("activity"));
                    // A point is visible only when relevant is positive; 0 or a missing key hides
                    // it.
                    point.setVisible(p.optInt("relevant")>0);
                    point.setAccuracy(String.valueOf((float) p.optDouble("accuracy")));
                    point.setDistance(p.optDouble("distance"));
                    point.setSpeed(p.optDouble("speed"));
                    // Points without coordinates are kept and marked as extras rather than
                    // dropped.
                    if (p.has("longitude")) {
                        point.setLongitude(p.optDouble("longitude"));
                        point.setLatitude(p.optDouble("latitude"));
                        point.setRemarks("point");
                    } else {
                        point.setRemarks("extras");
                    }
                    // Serials follow the database order and are set before displayPoints sorts by
                    // time, so row numbers can appear out of order in the list.
                    point.setSerial(i + 1);
                    point.setEvent(p.optString("event"));
                    points.add(point);
                }
            } else {
                // A null or empty result still reaches displayPoints with an empty list, which
                // empties the map, the list and the count.
                Toast.makeText(getApplicationContext(), getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
            }
            displayPoints(points, false, new JSONArray());
        } catch (Exception exep) {
            exep.printStackTrace();
        }
    }

    private View.OnClickListener dateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the day currently shown.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(RawTrackingPointsActivity.this, R.style.PickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        dateView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                        // Updating the shared calendar keeps loadByMode on the same day this
                        // picker just loaded.
                        RawTrackingPointsActivity.this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        RawTrackingPointsActivity.this.calendar.set(Calendar.MONTH, monthOfYear);
                        RawTrackingPointsActivity.this.calendar.set(Calendar.YEAR, year);
                        loadPoints(CalronoHelper.formatCalendar(RawTrackingPointsActivity.this.calendar, "yyyy-MM-dd"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        };
    }

    private View.OnClickListener timeClickListener(TextView view) {
        return new PointTimeClickListener(this, view);
    }

    /**
     * Sorts by time ascending; an empty result leaves the window times as they are. A full reload
     * (updateWithLastPoint false) resets the window start, the filter and rawPoints. The window
     * end always moves to the newest point.
     */
    public void displayPoints(ArrayList<TrackingPoint> result, boolean updateWithLastPoint, JSONArray newPoints) {
        // Sorts the caller's list in place, oldest first, so index 0 and the last index give the
        // window bounds set below.
        Collections.sort(result, new Comparator<TrackingPoint>() {
            @Override
            public int compare(TrackingPoint o1, TrackingPoint o2) {
                return o1.getDateTime().compareTo(o2.getDateTime());
            }
        });
        allPoints = null;
        allPoints = result;
        // A refresh with updateWithLastPoint true keeps fromDate, filter and rawPoints, so only
        // the window end follows new points.
        if (!updateWithLastPoint) {
            if (!allPoints.isEmpty())
                setFromDate(allPoints.get(0).getDateString(), allPoints.get(0).getDateTime());
            filter = filterNames[0];
            rawPoints = newPoints;
        }
        if (!allPoints.isEmpty())
            setToDate(allPoints.get(allPoints.size() - 1).getDateString(), allPoints.get(allPoints.size() - 1).getDateTime());
        applyFilter(updateWithLastPoint);
    }

    public void applyFilter(boolean updateWithLastPoint) {
        if (allPoints != null) {
            ArrayList<TrackingPoint> points = new ArrayList<>();
            // A missing accuracy parses to NaN, and NaN <= accuracyLimit is false, so such points
            // are dropped under every accuracy limit.
            if (filter.equals("accuracy")) {
                for (int i = 0; i < allPoints.size(); i++) {
                    TrackingPoint p = allPoints.get(i);
                    boolean toBeAdded = Float.parseFloat(p.getAccuracy()) <= accuracyLimit;
                    addIfInRange(points, p, toBeAdded);
                }
            } else if (filter.equals(filterNames[0])) {
                for (int i = 0; i < allPoints.size(); i++) {
                    TrackingPoint p = allPoints.get(i);
                    boolean toBeAdded = true;
                    addIfInRange(points, p, toBeAdded);
                }
            } else {
                for (int i = 0; i < allPoints.size(); i++) {
                    TrackingPoint p = allPoints.get(i);
                    // Activity names must match the spinner entry exactly, case included.
                    boolean toBeAdded = p.getActivity().equals(filter);
                    addIfInRange(points, p, toBeAdded);
                }
            }
            this.points = points;
            // Both fragments receive the same list instance that is stored in points.
            mapFragment.showPoints(points, updateWithLastPoint);
            listFragment.setPoints(points);
            pointCountView.setText(String.valueOf(points.size()));
        }
    }

    public void setFromDate(String dateString, Date date) {
        fromView.setText(dateString);
        this.fromDate = date;
    }

    public void setToDate(String dateString, Date date) {
        toView.setText(dateString);
        this.toDate = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raw_tracking_points);
        accountId = getIntent().getStringExtra("accountId");
        fromView = (TextView) findViewById(R.id.from);
        fromView.setOnClickListener(timeClickListener(fromView));

        toView = (TextView) findViewById(R.id.to);
        toView.setOnClickListener(timeClickListener(toView));

        dateView = (TextView) findViewById(R.id.date);
        dateView.setOnClickListener(dateClickListener());

        pointCountView = (TextView) findViewById(R.id.pointCount);

        ImageButton staticMapButton = (ImageButton) findViewById(R.id.staticMap);
        staticMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing until the first full load has set rawPoints.
                if (rawPoints == null)
                    return;
                Intent intent = new Intent(getApplicationContext(), StaticMapActivity.class);
                intent.putExtra("map", rawPoints.toString());
                startActivity(intent);
            }
        });

        mapFragment = new TrackingMapFragment();
        mapFragment.mapReadyListener = this;

        listFragment = new PointsListFragment();

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager() );

        avgAccuracyView= (TextView) findViewById(R.id.avgAccuracy);
        avgAccuracyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (points == null)
                    return;
                // Averages the filtered points only; an empty list divides 0 by 0 and the toast
                // shows NaN.
                float sum = 0;
                for (int i=0; i<points.size(); i++) {
                    String accunracy = points.get(i).getAccuracy();
                    float value = Float.parseFloat(accunracy);
                    sum+=value;
                }
                float average = sum/points.size();
                Toast.makeText(getApplicationContext(),getString(R.string.average_accuracy_)+average,Toast.LENGTH_LONG).show();
            }
        });

        deleteLogsView= (TextView) findViewById(R.id.deleteTrackingLogs);
        deleteLogsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalronoHelper.buildDialog(RawTrackingPointsActivity.this,
                        R.string.are_you_sure_to_clear, R.string.yes, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                                // Runs on the main thread inside the dialog callback and does not
                                // reload the points already shown.
                                db.deleteOldRawData(accountId);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }, true).show();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_color), ContextCompat.getColor(getApplicationContext(), R.color.pure_white));
        tabLayout.setupWithViewPager(viewPager);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        dateView.setText(sdf.format(new Date()));

        running = false;

        // Entry 0 of this array is the unfiltered choice, used as the default and again on every
        // full reload.
        filterNames = getResources().getStringArray(R.array.activity_array);
        filter = filterNames[0];
        handler = new Handler();
        allPoints = null;

        spinner = (Spinner) findViewById(R.id.spinner);
        modeSpinner = (Spinner) findViewById(R.id.mode);
        spinner.setSelected(false);
        modeSpinner.setSelected(false);
        modeSpinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before the first load are ignored and not remembered.
                if (allPoints != null) {
                    if (filterNames[position].contains("accuracy")) {
                        // Accuracy entries map by position to a limit in metres
                        switch (position) {
                            case 8:
                                accuracyLimit = 5;
                                break;
                            case 9:
                                accuracyLimit = 10;
                                break;
                            case 10:
                                accuracyLimit = 20;
                                break;
                            case 11:
                                accuracyLimit = 30;
                                break;
                            case 12:
                                accuracyLimit = 50;
                                break;
                            case 13:
                                accuracyLimit = 100;
                                break;
                            // For example, position 10 sets a 20 m limit; an accuracy entry at any
                            // position outside 8 to 13 gets 10000.
                            default:
                                accuracyLimit = 10000;
                                break;
                        }
                        filter = "accuracy";
                    } else {
                        filter = filterNames[position];
                    }
                    // running is passed on as updateWithLastPoint, so a full refilter also resets
                    // nothing else here.
                    if (running)
                        applyFilter(true);
                    else
                        applyFilter(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection reloads the chosen day in that mode, replacing allPoints and
                // resetting the window start and the filter.
                loadByMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the loop in run, which checks running on each pass.
        running = false;
    }

    // Reloads today's points every 20 seconds while running
    @Override
    public void run() {
        long last = System.currentTimeMillis();
        long current = last;
        while (running) {
            // The first reload comes only after more than 20000 ms have passed, not at once; last
            // is reset after each post.
            if (current - last > 20 * 1000) {
                // The handler was created in onCreate, so loadToday runs on that thread and not on
                // the looping one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadToday();
                    }
                });
                last = System.currentTimeMillis();
            }
            current = System.currentTimeMillis();
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the activity's own fragment instances, so applyFilter and the map callback work
         * on the fragments this adapter supplies; every index except 0 gives the list.
         */
        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return mapFragment;

            }
            return listFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "MAP";
                case 1:
                    return "POINTS";
            }
            return null;
        }
    }
}
