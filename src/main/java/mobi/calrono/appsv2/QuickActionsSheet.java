/*
 * Bottom sheet that lists a row's quick actions. The row arrives as a JSON string in the fragment
 * arguments; onCreate parses it and takes its quick_actions array, and onCreateView hands both to
 * a QuickActionsAdapter in a vertical RecyclerView, with this sheet as the adapter's
 * ActionListener. Selecting an action dismisses the dialog and passes the button and its id to
 * CalronoHelper.openContactChannel.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickActionsSheet extends BottomSheetDialogFragment implements ActionListener {

    RecyclerView recyclerView;
    QuickActionsAdapter adapter;
    JSONObject item;
    JSONArray quickActions;

    /**
     * The no-argument constructor lets the system re-create the fragment; the row then comes back
     * from the saved arguments.
     */
    public QuickActionsSheet() {
    }

    /**
     * Keeps rowData in the arguments bundle, which the framework restores on re-creation, rather
     * than in a field.
     */
    QuickActionsSheet(String rowData) {
        Bundle args = new Bundle();
        args.putString("rowData", rowData);
        setArguments(args);
    }

    @Override
    public void onActionSelected(JSONObject button, String buttonId) {
        // The host activity must be a UserProfileActivity, or the cast below throws.
        getDialog().dismiss();
        CalronoHelper.openContactChannel((UserProfileActivity) getActivity(), buttonId, button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold rowData; a sheet made with the no-argument constructor and never
        // given arguments fails here.
        item = CalronoHelper.parseJson(getArguments().getString("rowData"));
        quickActions = item.optJSONArray("quick_actions");
        setStyle(
            BottomSheetDialogFragment.STYLE_NORMAL,
            R.style.RoundedCornerBottomSheetDialogTheme
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.quick_actions_bottomsheet, container, false);

        recyclerView = view.findViewById(R.id.rv_quick_actions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new QuickActionsAdapter(getActivity(), quickActions, item, this);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
