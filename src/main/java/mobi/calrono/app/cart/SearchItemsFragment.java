/*
 * Shows one of the activity's three value lists as a searchable single-choice list and reports the
 * pick back to the fragment that opened it. The "val" argument picks the list: 0 selectedNames, 1
 * selectedCodes, and any other value selectedIds. returnPickedItem maps the chosen string back to
 * its index in that full list and sends it as the "data" extra through the target fragment's
 * onActivityResult with the target request code. It then goes back to the previous screen.
 */
package mobi.calrono.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.adapters.SingleSelectAdapter;
import mobi.calrono.app.inventory.InventoryActivity2;

public class SearchItemsFragment extends Fragment {

    InventoryActivity2 inventoryActivity;
    RecyclerView recyclerView;

    SingleSelectAdapter adapter;

    /**
     * Matches with equals and returns the first position, which is a position in the full list
     * rather than in the search-filtered view; the receiving fragment reads the list at that
     * index.
     */
    private int indexOfValue(ArrayList<String> list, String value) {
        return list.indexOf(value);
    }


    private void bindRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
    }


    private void onBackClick(View v) {
        inventoryActivity.getSupportFragmentManager().popBackStack();
    }


    /**
     * Needs a "val" argument. The adapter is given the activity's own list object rather than a
     * copy.
     */
    private void setupAdapter() {
        if (getArguments().getInt("val") == 0) {
            adapter = new SingleSelectAdapter(inventoryActivity, inventoryActivity.selectedNames, this);
        } else if (getArguments().getInt("val") == 1) {
            adapter = new SingleSelectAdapter(inventoryActivity, inventoryActivity.selectedCodes, this);
        } else {
            adapter = new SingleSelectAdapter(inventoryActivity, inventoryActivity.selectedIds, this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Takes the chosen text; a string that appears twice maps to its first position. The list
     * checked for val 0, 2 and any other value matches the one setupAdapter showed. With no target
     * fragment nothing is sent and the page stays open.
     */
    public void returnPickedItem(String name) {

        int index;
        if (getArguments().getInt("val") == 0) {
            index = indexOfValue(inventoryActivity.selectedNames, name);
        } else if (getArguments().getInt("val") == 2) {
            index = indexOfValue(inventoryActivity.selectedIds, name);
        } else {
            index = indexOfValue(inventoryActivity.selectedCodes, name);
        }

        if (getTargetFragment() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("data", index);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        getActivity().onBackPressed();
    }


    /**
     * Each text change runs the adapter's filter with the whole current query, so the list narrows
     * as the user types.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host to be InventoryActivity2, whose lists are shown and searched
        // here.
        inventoryActivity = (InventoryActivity2) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        if (searchView != null) {
            inventoryActivity.getContentHelper().styleSearchView(menuItem);
            EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);

            if (editText != null) {
                editText.setHint(getString(R.string.search));
                editText.addTextChangedListener(searchWatcher);
            }

            inventoryActivity.contentHelper.styleSearchView(menuItem);
        }

        inventoryActivity.getContentHelper().setStyledTitle("");
        inventoryActivity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_arrow_back_white_24dp));
        inventoryActivity.getContentHelper().setNavigationClickListener(view -> onBackClick(view));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_inventory_items, container, false);
        bindRecyclerView(view);
        setupAdapter();
        setHasOptionsMenu(true);
        return view;
    }
}
