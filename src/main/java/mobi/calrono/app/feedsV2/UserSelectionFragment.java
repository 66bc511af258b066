/*
 * Shows a searchable paged list of owners to pick from and returns the choice to a target fragment
 * or to the host activity. Arguments set the OwnerRepository request parameters and the adapter's
 * selection mode. OwnerViewModel, built through UserViewModelFactory, supplies pagedOwners to the
 * adapter, and its searchQuery drives the loader. Typing is debounced by 400 ms, after which the
 * search text goes into the request parameters and the current data source is invalidated so
 * paging reloads.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.Owner;

import org.json.JSONArray;

public class UserSelectionFragment extends Fragment {


    private View loader;

    /**
     * When set, the result goes to this fragment's onActivityResult and the back stack is popped;
     * when null, the host activity is finished.
     */
    Fragment targetFragment;

    String itemId;
    String type;
    String subType;
    boolean singleSelect;
    /**
     * Label of the done menu item. It becomes the invite string only when arguments exist;
     * icon_text overrides it.
     */
    String iconText = null;
    /**
     * Passed to the adapter; stays 0 unless users_count is given.
     */
    int usersCount = 0;
    /**
     * Ids already selected, replaced by the selected_users argument when present.
     */
    ArrayList<String> selectedUsers = new ArrayList<>();
    /**
     * Either "attndOwners" or "invite" when arguments exist, and null without arguments. It picks
     * the result format in finishWithResult.
     */
    String source;

    OwnerListAdapter adapter;

    EditText searchInput;

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Removing pending posts means only the last edit within 400 ms starts a search.
            // Example: typing "ann" 100 ms per key runs one search, 400 ms after the final "n".
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 400);
        }
    };

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (viewModel.pagedOwners.getValue() != null && viewModel.pagedOwners.getValue().getDataSource() != null ) {
                    requestParams.setSearchText(searchInput.getText().toString());
                }

                viewModel.dataSource.setRequestParams(requestParams);
                // Invalidating the data source makes the paging library build a fresh source and
                // reload from the first page.
                viewModel.pagedOwners.getValue().getDataSource().invalidate();
            } catch (Exception e) {
                Log.e("IOException", e.getMessage());
            }
        }
    };

    private void readArguments() {
        Bundle arguments = getArguments();

        if(arguments!=null) {
            itemId = arguments.getString("_id");
            type = arguments.getString("type");
            subType = arguments.getString("sub_type");
            singleSelect = arguments.getBoolean("singleSelect");
            iconText = getString(R.string.invite);


            if (arguments.containsKey("icon_text")) {
                iconText = arguments.getString("icon_text");
            }

            // Any other source value, or none, is treated as "invite".
            if (arguments.containsKey("source") && arguments.getString("source").equals("attndOwners")) {
                source = arguments.getString("source");
            } else {
                source = "invite";
            }

            if (arguments.containsKey("users_count")) {
                usersCount = arguments.getInt("users_count");
            }
            if (arguments.containsKey("selected_users")) {
                selectedUsers = arguments.getStringArrayList("selected_users");
            }
        }
    }

    BaseActivity hostActivity;

    private OwnerViewModel viewModel;

    private OwnerRepository requestParams;

    private RecyclerView recyclerView;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_selection_fragment, null, false);
        // Needed so the done item and navigation set up in onCreateOptionsMenu appear.
        this.setHasOptionsMenu(true);

        // Must run before the adapter and request parameters are built, since both read the
        // argument fields.
        readArguments();
        hostActivity = (BaseActivity) getActivity();

        targetFragment = getTargetFragment();

        recyclerView = view.findViewById(R.id.usersList);
        loader = view.findViewById(R.id.loader);
        view.findViewById(R.id.img_search);
        searchInput = view.findViewById(R.id.search);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new OwnerListAdapter(singleSelect, source, usersCount, selectedUsers);

        recyclerView.setAdapter(adapter);

        requestParams = new OwnerRepository(itemId, type, subType, source);

        viewModel = ViewModelProviders.of(this, new UserViewModelFactory(requestParams)).get(OwnerViewModel.class);

        // Tied to the view lifecycle, so the observer is removed when the view is destroyed.
        viewModel.pagedOwners.observe(getViewLifecycleOwner(), new Observer<PagedList<Owner>>() {
            @Override
            public void onChanged(PagedList<Owner> threads) {
                adapter.submitList(threads);
            }
        });

        // searchQuery also carries loading state: "initialLoading" shows the loader, and any other
        // value, null included, hides it.
        viewModel.searchQuery.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (s != null && s.equals("initialLoading")) {
                    loader.setVisibility(View.VISIBLE);
                } else {
                    loader.setVisibility(View.GONE);
                }
            }
        });


        searchInput.addTextChangedListener(searchWatcher);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filter_page_menu, menu);

        TextView doneText = menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        doneText.setText(iconText);

        doneText.setOnClickListener(view -> onDone(view));

        hostActivity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(hostActivity, R.drawable.ic_arrow_back));
        hostActivity.getContentHelper().setStyledTitle(getString(R.string.select));

        // Back navigation mirrors the result path: pop the back stack when there is a target
        // fragment, else finish the activity.
        hostActivity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else {
                    hostActivity.finish();
                }
            }
        });
    }

    /**
     * With a target fragment, an empty selection does nothing and the screen stays open. Without
     * one, the activity finishes even with nothing selected.
     */
    private void onDone(View view) {

        if (targetFragment != null) {
            JSONArray selectedIds = adapter.getSelectedIdsJson();

            if (selectedIds!= null && selectedIds.length() > 0) {
                Intent data = new Intent();
                data.putExtra("selected_users", selectedIds.toString());

                // Calls the target directly with the request code of NewGroupFragment's
                // select-users request.
                this.targetFragment.onActivityResult(NewGroupFragment.SELECT_USERS_REQUEST, Activity.RESULT_OK, data);

                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        else {
            finishWithResult();
        }
    }

    /**
     * For "attndOwners" the extra is Gson JSON of the selected Owner objects; otherwise it is a
     * JSON array of ids, added only if non-empty. RESULT_OK is set in both cases.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        if (source != null && source.equals("attndOwners")) {
            List<Owner> checkedOwners = new ArrayList<>(adapter.selectedOwners.values());
            data.putExtra("selected_users", new com.google.gson.Gson().toJson(checkedOwners));
        } else {
            JSONArray selectedIds = adapter.getSelectedIdsJson();

            if (selectedIds!= null && selectedIds.length() > 0) {
                data.putExtra("selected_users", selectedIds.toString());
            }
        }

        hostActivity.setResult(Activity.RESULT_OK, data);
        hostActivity.finish();
    }
}
