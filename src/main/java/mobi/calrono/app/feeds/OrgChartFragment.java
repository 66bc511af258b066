/*
 * Shows one employee as a card inside an OrgChartTest activity, with name, designations and an
 * optional thumbnail read from the employee JSON object. Tapping the card asks the activity to
 * navigate, using the adapter picked by mode and the card's position. The fields employee, mode
 * and position are read but never set in this class. The view reads employee only once, when it is
 * built.
 */
package mobi.calrono.app.feeds;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class OrgChartFragment extends Fragment {

    /**
     * Starts empty, so if it is never replaced every optString read below yields an empty string.
     */
    JSONObject employee = new JSONObject();
    OrgChartTest activity;
    TextView nameView,designationView;
    CircularImageView profileImage;
    int mode, position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("start", "create");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("start", "view");
        // The cast assumes the host is OrgChartTest; any other host throws ClassCastException.
        activity = (OrgChartTest) getActivity();
        View view = inflater.inflate(R.layout.fragment_org_chart, container, false);
        profileImage = (CircularImageView) view.findViewById(R.id.profile);
        nameView = (TextView) view.findViewById(R.id.name);
        designationView = (TextView) view.findViewById(R.id.desig);
        // optString returns an empty string for missing keys, so absent fields show blank text.
        nameView.setText(employee.optString("name"));
        designationView.setText(employee.optString("designations"));

        // An empty thumbnail value skips loading and leaves the layout's own image.
        if(!employee.optString("profile_pic_thumbnail").equals("")){
            ImageLoader.loadMedium(employee.optString("profile_pic_thumbnail"), profileImage);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mode values other than 1, 2 or 3 make the tap do nothing.
                switch (mode){
                    case 1:
                        // In mode 1 the tap navigates only when the first adapter reports a
                        // manager at this position; otherwise it is ignored.
                        if(activity.firstAdapter.hasManager(position))
                            activity.navigate(mode, activity.firstAdapter.getEmployeeId(position), OrgChartFragment.this.position);
                        break;
                    case 2:
                        activity.navigate(mode, activity.secondAdapter.getEmployeeId(position), OrgChartFragment.this.position);
                        break;
                    case 3:
                        activity.navigate(mode, activity.thirdAdapter.getEmployeeId(position), OrgChartFragment.this.position);
                        break;
                }


            }
        });

        return view;
    }
}
