/*
 * Lets the user pick one or more users to assign a workflow action to. It loads the candidates
 * from the server and hands the chosen ones back to the target fragment. onCreateView reads the
 * arguments, sets an empty adapter and starts the first load. Typing in the search box reloads the
 * list after a 400 ms pause, filtered by the typed name. Row taps toggle entries in the adapter's
 * selectedIds map, and in "oneOf" mode the first tap submits at once. Submitting passes a JSON of
 * ids and user objects to onUsersSelected and pops the back stack.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.AssignListAdapter;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignListFragment extends Fragment {

    /**
     * Action definition parsed from the "action" argument. Its _id is the key into the node's
     * assignLevels and is also sent as actionId with each list request.
     */
    JSONObject action;
    /**
     * Fragment the caller set as target; it receives the selection through onUsersSelected.
     */
    WorkflowActionFragment targetFragment;
    View rootView;
    WorkflowActivity host;
    AssignListAdapter adapter;
    EditText searchInput;
    ImageView clearButton;
    ProgressBar progressBar;
    TextView selectedCountView;

    /**
     * Selection mode from the arguments. "oneOf" submits on the first tap and hides the confirm
     * menu item; any other value allows several picks that are confirmed from the menu.
     */
    String mode;
    boolean reassign;
    /**
     * Assign level for this action, or -1 when the current node has no level for it; -1 keeps the
     * field out of the request.
     */
    int assignLevel;
    /**
     * Most recent list request, kept so that a new search can cancel it before starting another.
     */
    PostToServerTask listTask;

    /**
     * Created with the fragment, so it posts to that thread's looper; it is used only to delay the
     * search reload.
     */
    private Handler handler = new Handler();

    private TextWatcher searchWatcher = new TextWatcher() {
        // Runs on the handler once typing pauses. loadAssignList reads the search text itself, so
        // the list is filtered by whatever is in the box at that moment.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                JSONObject searchParams = new JSONObject();
                CalronoHelper.putSafe(searchParams, "name", searchInput.getText().toString());
                loadAssignList();
            }
        };

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("test", start + "  " + count + "  " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Dropping every pending callback before posting a new one debounces the search. Each
            // keystroke restarts the 400 ms wait, so typing five letters quickly sends a single
            // request.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(updateRunnable, 400);

            // The clear icon shows only when the trimmed text is non-empty, so a box holding just
            // spaces hides it.
            if (searchInput.getText().toString().trim().length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_landing, menu);

        MenuItem search = menu.findItem(R.id.menu_item_search);
        search.setVisible(false);

        // The filter item is reused as a confirm button by giving it a check icon; taps on it are
        // handled in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.menu_item_filter);
        item.setIcon(R.drawable.ic_check_vector);
        host.getContentHelper().setHomeIcon(ContextCompat.getDrawable(host, R.drawable.ic_arrow_left));
        host.getContentHelper().setTitle(host.getString(R.string.select_user));
        host.getContentHelper().applyMenu(menu);
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host, R.drawable.ic_arrow_left));
        // The back arrow pops this fragment without passing anything to the target fragment.
        host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getSupportFragmentManager().popBackStack();
            }
        });
        // In "oneOf" mode a row tap already submits, so the confirm item is hidden.
        if (mode.equals("oneOf"))
            item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The confirm item submits, and the call still falls through to the superclass result.
        if (item.getItemId() == R.id.menu_item_filter)
            submitSelection();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.task_assign_fragment, container, false);
        // host must be set before readArguments, which reads the current node from it.
        host = (WorkflowActivity) getActivity();
        ListView dataList = (ListView) rootView.findViewById(R.id.listView1);
        searchInput = (EditText) rootView.findViewById(R.id.search);
        clearButton = (ImageView) rootView.findViewById(R.id.ivClose);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        selectedCountView = (TextView) rootView.findViewById(R.id.selectedCount);
        // Must run before loadAssignList, which reads the action, reassign and assignLevel values
        // set here.
        readArguments();
        setHasOptionsMenu(true);
        // Starts empty; rows appear when the first server response replaces adapter.items.
        dataList.setAdapter(adapter = new AssignListAdapter(host, new JSONArray()));
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setCursorVisible(true);
        progressBar.setVisibility(View.VISIBLE);
        // The first load runs with an empty search box, so no name filter is sent.
        loadAssignList();

        dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row toggles only when the adapter reports id 0 and its item is not already
                // flagged "selected"; other rows ignore taps.
                if (id == 0 && !adapter.items.optJSONObject(position).optBoolean("selected")) {
                    CheckBox checkBox = ((RelativeLayout) view).findViewById(R.id.checkBox);

                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        // selectedIds is keyed by the user's _id. Unchecking removes the entry,
                        // and checking stores the whole user object for the result.
                        adapter.selectedIds.remove(adapter.items.optJSONObject(position).optString("_id"));
                    } else {
                        checkBox.setChecked(true);
                        adapter.selectedIds.put(adapter.items.optJSONObject(position).optString("_id"), adapter.items.optJSONObject(position));
                    }
                    // Shows how many users are now picked, e.g. "2" after two checks.
                    selectedCountView.setText(adapter.selectedIds.size() + "");
                    // In "oneOf" mode the first pick is sent back immediately.
                    if (mode.equals("oneOf"))
                        submitSelection();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which hides this button and reloads the
                // unfiltered list after the delay.
                searchInput.setText("");
            }
        });

        return rootView;
    }

    /**
     * Hands the selection to the target fragment and closes this screen. With nothing picked it
     * only shows a toast and the screen stays open.
     */
    private void submitSelection() {
        if (adapter != null && adapter.selectedIds.size() > 0) {
            targetFragment.onUsersSelected(buildSelectionJson());
            host.getSupportFragmentManager().popBackStack();
        }
        else
            Toast.makeText(host.getApplicationContext(), R.string.assign_list_select_user, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the launch arguments. host must be set first, because the assign level comes from its
     * current node.
     */
    private void readArguments() {
        targetFragment = (WorkflowActionFragment) getTargetFragment();
        Bundle arg = getArguments();
        action = CalronoHelper.parseJson(arg.getString("action"));
        // Example: assignLevels {"a1": 2} with action _id "a1" gives 2; a missing key or a missing
        // assignLevels object gives -1.
        if (host.getCurrentNode().optJSONObject("assignLevels") != null)
            assignLevel = host.getCurrentNode().optJSONObject("assignLevels").optInt(action.optString("_id"), -1);
        else
            assignLevel = -1;
        mode = arg.getString("mode");
        reassign = arg.getBoolean("reassign");
    }

    /**
     * Builds {"selectedId": [ids], "user": [user objects]} in one pass over selectedIds, so the
     * i-th id and the i-th user belong together.
     */
    private JSONObject buildSelectionJson() {
        JSONObject selection = new JSONObject();
        JSONArray array = new JSONArray();
        JSONArray userArray = new JSONArray();
        for (String id : adapter.selectedIds.keySet()) {
            array.put(id);
            userArray.put(adapter.selectedIds.get(id));
        }
        CalronoHelper.putSafe(selection, "selectedId", array);
        CalronoHelper.putSafe(selection, "user", userArray);
        return selection;
    }


    /**
     * Posts the current filter to the get-assign-list endpoint and replaces the adapter's items
     * with the returned array. It is called on start and after each search pause, and each call
     * cancels the previous request first.
     */
    public void loadAssignList() {
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        CalronoHelper.putSafe(payload, "accountId", host.getAccountId());
        CalronoHelper.putSafe(payload, "userId", host.getUserId());
        CalronoHelper.putSafe(payload, "appId", host.getAppId());
        CalronoHelper.putSafe(payload, "reassign", reassign);
        // nodeId and assignLevel are sent only when editing an existing record, not in "create"
        // mode.
        if (!host.saveMode.equals("create")) {
            CalronoHelper.putSafe(payload, "nodeId", host.getReport().optString("_id"));
            if (assignLevel != -1)
                CalronoHelper.putSafe(payload, "assignLevel", assignLevel);
        }
        if (action != null)
            CalronoHelper.putSafe(payload, "actionId", action.optString("_id"));

        // The name filter is the trimmed search text and is left out when blank.
        if (!searchInput.getText().toString().trim().equals(""))
            CalronoHelper.putSafe(payload, "name", searchInput.getText().toString().trim());

        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl + "calrono/get-assign-list/");
        CalronoHelper.putSafe(params, "data", payload);

        //cancel if previous in progress
        if (listTask != null)
            listTask.cancel(false);


        // The callback replaces the list only on HTTP 200 with success true and a result array;
        // otherwise the previous rows stay.
        listTask = new PostToServerTask(host.getApplicationContext(), new PostCallback(){

            @Override
            public void onResult(final String result, final int httpCode) {
                if(httpCode==200) {
                    JSONObject json = CalronoHelper.parseJson(result);
                    if (json.optBoolean("success")) {
                        JSONArray list = json.optJSONArray("result");
                        if (list != null && adapter != null) {
                            adapter.items = list;
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                // The spinner hides on every outcome, including errors.
                progressBar.setVisibility(View.INVISIBLE);

            }
        }, 2, host.getAccountId());

        listTask.execute(params);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending search reload so it cannot touch the views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


}
