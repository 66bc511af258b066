/*
 * Shows a list of tracking points and opens them on a map screen. The rows on screen come from the
 * adapter's list, set through setPoints, while the separate points field only collects rows ticked
 * during multi-select mode. A plain tap sends that one point, and the action-mode go button sends
 * all ticked points; either way they travel as a JSON array string in the "data" extra of an
 * intent for Maps2Activity. Ending the action mode empties the selection list and resets the
 * count.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsListFragment extends Fragment {
    public ListView listView;
    private PointsAdapter adapter;
    /**
     * Rows ticked in the current action mode, in tick order; it is not the list on screen and is
     * replaced with an empty list when the mode ends.
     */
    public ArrayList<TrackingPoint> points;
    private ActionMode actionMode;
    /**
     * Count of ticked rows, kept beside points to build the action-mode title.
     */
    public int selectedCount = 0;
    /**
     * Builds one object per ticked point with the same keys as the single-tap handler, so the map
     * screen reads one shape either way; on a JSONException it prints the trace and returns null.
     */
    private JSONArray toJsonArray(){
        try {
            JSONArray jpoints = new JSONArray();
            for (int i = 0; i < points.size(); i++) {
                TrackingPoint p = points.get(i);
                JSONObject jp = new JSONObject();
                jp.put("latitude", p.getLatitude());
                jp.put("longitude", p.getLongitude());
                jp.put("date", p.getDateString());
                jp.put("address", p.getAddress());
                jp.put("activity", p.getActivity());
                jp.put("accuracy", p.getAccuracy());
                jp.put("distance", p.getDistance());
                jp.put("serial", p.getSerial());
                jp.put("event", p.getEvent());
                jpoints.put(jp);
            }
            return jpoints;
        }catch(JSONException e){e.printStackTrace(); return null;}
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_points, container, false);
        listView = (ListView) v.findViewById(R.id.pointList);
        // The adapter is created here, so setPoints must not be called before this view exists.
        adapter = new PointsAdapter(getActivity());
        listView.setAdapter(adapter);
        points = new ArrayList<>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    // Position i indexes the adapter's list, that is the rows on screen, not the
                    // selection list.
                    TrackingPoint p = adapter.points.get(i);
                    JSONObject jp = new JSONObject();
                    jp.put("latitude", p.getLatitude());
                    jp.put("longitude", p.getLongitude());
                    jp.put("date", p.getDateString());
                    jp.put("address", p.getAddress());
                    jp.put("activity", p.getActivity());
                    jp.put("accuracy", p.getAccuracy());
                    jp.put("distance", p.getDistance());
                    jp.put("serial", p.getSerial());
                    jp.put("event", p.getEvent());
                    // Even one point is wrapped in an array, so the receiver reads the same format
                    // as for a multi-point selection.
                    JSONArray jpoints = new JSONArray();
                    jpoints.put(jp);
                    Intent map_intent = new Intent(getActivity(), Maps2Activity.class);
                    map_intent.putExtra("data", jpoints.toString());
                    startActivity(map_intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Multiple-modal mode starts an action mode on long press and reports each tick or untick
        // through the listener set below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                actionMode = mode;

                if (checked) {
                    points.add(adapter.points.get(position));
                    selectedCount++;
                } else {
                    // remove drops the first element equal to the unticked row; TrackingPoint does
                    // not override equals, so the match is by identity.
                    points.remove(adapter.points.get(position));
                    selectedCount--;
                }

                // For example, after ticking three rows the title is 3 followed by the localised
                // selected text.
                mode.setTitle(selectedCount + " "+getString(R.string.selected));

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Only the go button is handled; returning false for any other item leaves it to
                // default handling.
                int id = item.getItemId();
                if(id == R.id.goBtn){
                    JSONArray jpoints=toJsonArray();
                    Intent map_intent = new Intent(getActivity(), Maps2Activity.class);
                    map_intent.putExtra("data", jpoints.toString());
                    startActivity(map_intent);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                // Returning true lets the action mode start with the multiselect menu.
                actionMode.getMenuInflater().inflate(R.menu.multiselect_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                //reset list
                points = new ArrayList<>();
                selectedCount = 0;
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });

        return v;
    }
    /**
     * Replaces the adapter's whole list and redraws; the points field holding ticked rows is not
     * touched.
     */
    public void setPoints(ArrayList<TrackingPoint> points){
        adapter.points = points;
        adapter.notifyDataSetChanged();
    }
}
