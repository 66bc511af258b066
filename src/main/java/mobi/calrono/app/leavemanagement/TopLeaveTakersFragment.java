/*
 * Shows a non-scrolling vertical list of top leave takers with a "view all" link that switches
 * LeaveLandingActivity to the full top leave takers screen. The view is inflated once and returned
 * again on later onCreateView calls. setLeaveTakers can run before or after that view exists:
 * before, it only records in hasLeaveTakers whether there is data; after, it shows or hides the
 * link directly. In both cases the models go straight to the adapter.
 */
package mobi.calrono.app.leavemanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.TopLeaveTakerAdapter;
import mobi.calrono.app.leavemanagement.Fragment.BaseLeaveFragment;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.TopLeaveTakerModel;
import mobi.calrono.app.views.CalronoTextView;

public class TopLeaveTakersFragment extends BaseLeaveFragment {

    View rootView;
    RecyclerView leaveTakersList;
    TopLeaveTakerAdapter adapter = new TopLeaveTakerAdapter();
    /**
     * Carries the link state until the view exists. Only true is applied in onCreateView, so with
     * no data the link keeps its layout default.
     */
    boolean hasLeaveTakers = false;
    CalronoTextView viewAllText;
    LeaveLandingActivity activity;

    public TopLeaveTakersFragment() {

    }

    private void bindViews(View rootView) {
        leaveTakersList = (RecyclerView)rootView.findViewById(R.id.rv_leave_takers);
        viewAllText = (CalronoTextView)rootView.findViewById(R.id.txt_view_all);

    }

    private void onViewAllClick(View v) {
        openTopLeaveTakers();
    }


    private void openTopLeaveTakers() {
        activity.switchScreen("top_leave_takers", null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (rootView == null) {
            // rootView is kept on the fragment, so a later onCreateView returns this same view
            // without binding the adapter or listeners again.
            rootView = inflater.inflate(R.layout.fragment_top_leave_takers, container, false);

            // Null when the host is any other activity, and that null is also passed to the
            // adapter.
            activity = (getActivity() instanceof  LeaveLandingActivity) ? (LeaveLandingActivity)getActivity():null;

            bindViews(rootView);

            if (hasLeaveTakers)
                viewAllText.setVisibility(View.VISIBLE);


            leaveTakersList.setAdapter(getAdapter());
            leaveTakersList.setNestedScrollingEnabled(false);
            leaveTakersList.setHasFixedSize(true);
            getAdapter().setActivity(activity);
            leaveTakersList.setLayoutManager(new LinearLayoutManager(getActivity()));

            //bind events
            viewAllText.setOnClickListener(view -> onViewAllClick(view));
        }
        return rootView;
    }

    public TopLeaveTakerAdapter getAdapter() {
        // Creates the adapter again only if the field is null; the field is set when the fragment
        // is constructed, so this normally returns that instance.
        if (adapter == null)
            adapter = new TopLeaveTakerAdapter();

        return adapter;
    }


    public void setLeaveTakers(List<BaseData> models) {
        // Every model must be a TopLeaveTakerModel, since toArray into this array type throws
        // otherwise.
        TopLeaveTakerModel[] l = new TopLeaveTakerModel[models.size()];
        List<TopLeaveTakerModel> list = Arrays.asList(models.toArray(l));
        // An empty list hides the link, or records false if the view is not yet created.
        if (viewAllText == null)
            hasLeaveTakers  = (list.size() == 0) ? false :true;
        else if(list.size() == 0)
            viewAllText.setVisibility(View.GONE);
        else
            viewAllText.setVisibility(View.VISIBLE);

        adapter.setModels(list);

    }

}
