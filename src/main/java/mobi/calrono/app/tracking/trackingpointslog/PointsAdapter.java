/*
 * Backs the points list with a plain ArrayList that callers replace or fill through the public
 * points field, turning each TrackingPoint into one row of text and colours. getView inflates a
 * row only when no recycled view is given and caches its TextViews in a ViewHolder stored as the
 * view's tag. bindRow then writes the texts, and bindColors sets the row background and the
 * activity text colour. Rows whose event is the low-confidence activity detection marker are drawn
 * differently in both steps.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;

public class PointsAdapter extends BaseAdapter {
    public ArrayList<TrackingPoint> points = new ArrayList<>();
    private LayoutInflater inflater;
    private SimpleDateFormat sdf;

    class ViewHolder {
        TextView timeView, activityView, speedView, intervalView, accuracyView,distanceView;
    }

    public PointsAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        sdf = new SimpleDateFormat( "dd-MMM | HH:mm:ss", Locale.getDefault());
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the list position, so ids change whenever the list is replaced.
        return position;
    }

    private void bindRow(ViewHolder holder, int position) {
        holder.timeView.setText(points.get(position).getSerial()
                                +". "+sdf.format(points.get(position).getDateTime()));
        // An empty event string is shown as "NA", so an activity A with no event is written "A,
        // NA".
        String event = !points.get(position).getEvent().equals("") ?
                points.get(position).getEvent() : "NA";
        holder.activityView.setText(points.get(position).getActivity()+", "+event);
        holder.distanceView.setText("Dist - "+points.get(position).getDistance()+" m");
        // Low-confidence rows put the confidence value from getType in the interval view and blank
        // speed and accuracy; the blanks are needed because a recycled row keeps the texts of the
        // row it last showed.
        if ("*LOW confidence activity detection".equalsIgnoreCase(points.get(position).getEvent())) {
            holder.intervalView.setText("Confidence - "+points.get(position).getType());
            holder.accuracyView.setText("");
            holder.speedView.setText("");
        } else {
            holder.speedView.setText("Speed - "+points.get(position).getSpeed()+"km/h");
            holder.accuracyView.setText("Acc.-"+points.get(position).getAccuracy());
            holder.intervalView.setText("Interval - "+points.get(position).getType());
        }
    }

    private int colorFor(boolean hidden, String event) {
        // The low-confidence marker takes precedence over the hidden flag, so a hidden
        // low-confidence point gets the grey tint, not the red one.
        if (event.equalsIgnoreCase("*LOW confidence activity detection")) {
            return Color.parseColor("#23505050");
        } else if (hidden)
            return Color.parseColor("#25EF1616");
        else
            return Color.parseColor("#FFFFFF");
    }


    private void bindColors(View view, int position, ViewHolder holder) {
        String event = points.get(position).getEvent();
        String activity = points.get(position).getActivity();

        view.setBackgroundColor(colorFor(points.get(position).isHidden(), event));
        holder.activityView.setTextColor(Maps2Activity.getActivityColor(activity, event));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // This fresh holder is filled only for a newly inflated view; in every case the holder is
        // then read back from the view's tag.
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.point_item, parent, false);
            holder.accuracyView = (TextView) view.findViewById(R.id.accuracy);
            holder.activityView = (TextView) view.findViewById(R.id.activity);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.intervalView = (TextView) view.findViewById(R.id.interval);
            holder.speedView = (TextView) view.findViewById(R.id.speed);
            holder.distanceView = (TextView) view.findViewById(R.id.distance);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();
        bindRow(holder, position);
        //set the layout color
        bindColors(view, position, holder);

        return view;
    }
}
