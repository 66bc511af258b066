/*
 * Shows a full-screen list of field JSON objects and makes the host toolbar's navigation button a
 * close button. onCreateView inflates the layout, swaps the toolbar icon, and reads the arguments.
 * It then builds the RecyclerView with a FieldListAdapter that renders each field for the target
 * fragment. Tapping the toolbar button hands control back to the host activity's handleBack. The
 * fragment only works when the host activity is an AppFormActivity and the target fragment is a
 * RecordDetailFragment, because both are cast without a check.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Full-screen list of the fields passed as a JSON string under the "fields" argument, rendered by
 * a FieldListAdapter bound to the target fragment.
 */
public class FieldDetailsFragment extends Fragment {

    public RecyclerView recyclerView;

    public FieldListAdapter adapter;

    ArrayList<JSONObject> fields;

    View rootView;

    AppFormActivity hostActivity;

    RecordDetailFragment targetFragment;

    private void loadArguments()
    {
        // The fragment must be created with an arguments Bundle holding a JSON array string under
        // "fields", or getArguments() is null here.
        fields = (ArrayList<JSONObject>) CalronoHelper.toList(CalronoHelper.parseJsonArray(getArguments().getString("fields")));
        // The caller must set the target fragment before the view is created, and it must be a
        // RecordDetailFragment or this cast throws.
        targetFragment = (RecordDetailFragment) getTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout_* attributes on the layout's root are
        // ignored.
        rootView = inflater.inflate(R.layout.datafetch_details, null, false);
        setHasOptionsMenu(true);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        // This must be assigned before setupRecyclerView, which takes the application context from
        // it.
        hostActivity = (AppFormActivity)getActivity();
        hostActivity.getToolbar().setNavigationIcon(ContextCompat.getDrawable(hostActivity, R.drawable.ic_close_icon));

        loadArguments();
        setupRecyclerView();

        hostActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hostActivity.handleBack();
            }
        });

        return rootView;
    }

    public void setupRecyclerView()
    {
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);

        // The single-argument LinearLayoutManager lays rows out vertically, whatever the variable
        // name says.
        LinearLayoutManager horizontal_layout_manager = new LinearLayoutManager(hostActivity.getApplicationContext());
        recyclerView.setLayoutManager(horizontal_layout_manager);
        recyclerView.setItemAnimator(animator);


        // Parses the "fields" argument again, so the adapter always gets a freshly built list.
        loadArguments();

        // targetFragment must be non-null and attached, because FieldListAdapter reads its activity.
        adapter = new FieldListAdapter(targetFragment, fields);
        recyclerView.setAdapter(adapter);
    }
}
