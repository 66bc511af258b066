/*
 * Shows a searchable list of JSON options and reports what the user picks. The first constructor
 * makes a single-select dialog in which a tap calls listener with the item's label. The second
 * makes a multi-select dialog in which taps toggle checkboxes into selectedItems, and OK passes
 * the joined names and the items to callback. Typing is filtered on the main thread through
 * SearchTextWatcher, SearchTimerTask and SearchRunnable 300 ms after the last edit. In
 * multi-select mode, text of three or more characters also starts a remote search whose reply
 * onResult merges into the list. Title and theme must be set before show, and request params
 * before a remote search, because onCreate and search read them.
 */
package mobi.calrono.app.misdashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leaderboard.LeaderboardRequestTask;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFilterDialog extends Dialog implements PostCallback {
    /**
     * Set for single-select dialogs; it receives the tapped item's label, the item and this
     * dialog.
     */
    public DashboardFilterActivity.SingleSelectListener listener;
    /**
     * Not assigned in this class, so the caller must set it before OK is tapped in a multi-select
     * dialog.
     */
    public DashboardFilterActivity.MultiSelectListener callback;
    ImageButton clearButton;
    /**
     * Created in onCreate on the thread that builds the dialog, so SearchTimerTask can post filter
     * work back to it from the Timer thread.
     */
    Handler handler;
    /**
     * The full option set: filterItems searches it and mergeOptions adds remote results to it.
     */
    public JSONArray allItems;

    /**
     * Replaced by SearchTextWatcher on each non-empty edit, since a Timer that has been cancelled
     * can't schedule again.
     */
    Timer searchTimer = new Timer();
    /**
     * Null in single-select dialogs, which turns off the remote search in SearchRunnable.
     */
    SearchTask searchTask;
    DashboardFilterAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private Button okButton;
    private TextView titleView;
    private ArrayList<JSONObject> selectedItems; // selected from allItems
    private ImageView closeButton ;
    public DrawableTheme theme;
    private RelativeLayout titleLayout;
    private JSONObject searchParams;
    private String requestType;
    private String title;
    private String requestUrl;
    private boolean multiSelect;


    public DashboardFilterDialog(Activity context, DashboardFilterActivity.SingleSelectListener listener, JSONArray options) {
        super(context);
        this.listener = listener;
        this.allItems = options;
        multiSelect = false;
        searchTask = null;

        selectedItems = new ArrayList<>();
    }

    public DashboardFilterDialog(Activity context, String requestType, JSONArray options) {
        super(context);
        this.allItems = options;
        multiSelect = true;
        selectedItems = new ArrayList<>();
        this.requestType = requestType;
        // A non-null SearchTask turns on remote search, which also needs setRequestParams to be
        // called first.
        searchTask = new SearchTask();
    }
    private void applyTheme() {
        // Called from onCreate, so theme must be assigned before the first show or this
        // dereferences null.
        closeButton.setColorFilter( theme.getIconColor());
        titleView.setTextColor(theme.textColor);
        titleLayout.setBackgroundColor(theme.getBackgroundColor());
    }

    private void mergeOptions(JSONArray options) {
        // Adds each fetched option whose _id isn't listed yet, so repeating a search doesn't
        // duplicate rows. The second check keeps allItems free of duplicates too, including when
        // adapter.items is the same array as allItems.
        for (int i = 0; i < options.length(); i++) {
            if (!containsId(adapter.items, options.optJSONObject(i))) {
                adapter.items.put(options.optJSONObject(i));
                adapter.notifyDataSetChanged();
                if (!containsId(allItems, options.optJSONObject(i)))
                    allItems.put(options.optJSONObject(i));
            }
        }
    }

    private boolean containsId(JSONArray array, JSONObject option) {
        for (int j = 0; j < array.length(); j++) {
            // Matches on the _id string only; the other fields may differ.
            if (option.optString("_id").equals(array.optJSONObject(j).optString("_id"))) return true;
        }
        return false;
    }

    private void setupSearch() {
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));
    }

    /**
     * Case-insensitive substring match on name, or on display_lbl when the item has no name key;
     * for example, the text ALE keeps an item named Sales because both sides are lower-cased. It
     * returns a new array and leaves allItems as it is.
     */
    final JSONArray filterItems(String searchText) {
        JSONArray filteredOptions = new JSONArray();

        for (int i = 0; i < allItems.length(); i++) {
            if (allItems.optJSONObject(i).has("name")) {
                if (allItems.optJSONObject(i).optString("name").toLowerCase().contains
                        (searchText.toLowerCase())) {
                    filteredOptions.put(allItems.optJSONObject(i));
                }
            }
            else {
                if (allItems.optJSONObject(i).optString("display_lbl").toLowerCase().contains
                        (searchText.toLowerCase())) {
                    filteredOptions.put(allItems.optJSONObject(i));
                }
            }
        }

        return filteredOptions;
    }

    private void hideKeyboard(){
        // Any exception is printed and swallowed, so the click handling that follows still runs.
        try {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by _id, so an item from a remote result or from setSelectedItems shows as selected
     * even when it is a different JSONObject instance.
     */
    private boolean isSelected(JSONObject object) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).optString("_id").equals(object.optString("_id")))
                return true;
        }

        return false;
    }

    private void deselect(JSONObject object) {
        // Removes only the first entry with the same _id, then stops.
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).optString("_id").equals(object.optString("_id"))) {
                selectedItems.remove(i);
                break;
            }
        }
    }

    public void setSelectedItems(JSONArray items) {
        this.selectedItems = ThemeColors.toList(items);
    }

    public void setTitle(String title) {
        // Only stores the text; onCreate copies it into titleView, and onCreate runs on the first
        // show only, so a later call has no visible effect.
        this.title = title;
    }

    public void populate() {
        // Called from show after super.show has run onCreate, because it needs recyclerView and
        // okButton. Each call builds a new adapter over allItems and clears any search text left
        // from an earlier show.
        if (multiSelect) okButton.setVisibility(View.VISIBLE);
        else okButton.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DashboardFilterAdapter();
        adapter.items = allItems;
        recyclerView.setAdapter(adapter);
        searchEditText.setText("");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before setContentView, since requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_dialog);

        handler = new Handler();
        progressBar = findViewById(R.id.progress_bar);
        searchEditText = findViewById(R.id.searchText);
        titleView = findViewById(R.id.title);
        titleView.setText(title);
        titleLayout = findViewById(R.id.titleLayout);
        closeButton = findViewById(R.id.cloaseBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        clearButton = findViewById(R.id.clearBtn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });
        recyclerView = findViewById(R.id.filterList);
        okButton = findViewById(R.id.okBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Names are joined with a comma and a space in the order they were selected; for
               // example, items named A then B give A, B. Only the name key is used here, not
               // display_lbl.
               if(selectedItems.size() != 0){
                   StringBuilder builder = new StringBuilder(selectedItems.get(0).optString("name"));
                   for (int i = 1; i < selectedItems.size(); i++) {
                       builder.append(", ").append(selectedItems.get(i).optString("name"));
                   }

                   callback.onMultiSelected(builder.toString(),
                           ThemeColors.toJsonArray(selectedItems), DashboardFilterDialog.this);
               }
               else {
                   Toast.makeText(getContext(), "No item has been selected", Toast.LENGTH_LONG).show();
               }
            }
        });
        // The watcher reads adapter, which is created later by populate in show.
        setupSearch();
        applyTheme();
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so the views exist before populate uses
        // them.
        super.show();
        populate();
    }

    @Override
    protected void onStop() {
        // Cancels a pending debounce so that no search fires after the dialog has stopped.
        searchTimer.cancel();
        super.onStop();
    }

    @Override
    public void onResult(String result, int responseCode) {
        // Only an HTTP 200 reply with success set to true changes the list, and the progress bar
        // is hidden in every case.
        if (responseCode == 200) {
            JSONObject response = CalronoHelper.parseJson(result);

            if (response.optBoolean("success")) {
                mergeOptions(response.optJSONArray("options"));
            }
        }

        progressBar.setVisibility(View.GONE);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setRequestParams(String requestUrl, JSONObject searchParams) {
        this.requestUrl = requestUrl;
        this.searchParams = searchParams;
    }

    public class SearchTask {
        private LeaderboardRequestTask task;

        SearchTask() {

        }

        void search(String searchText) {
            // Hidden again by onResult.
            progressBar.setVisibility(View.VISIBLE);
            // An earlier request that is still pending or running is cancelled before the newer
            // keyword is sent.
            if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
                task.cancel(true);
            }
            task = new LeaderboardRequestTask(getContext(), 2, DashboardFilterDialog.this);
            // The keyword is written into searchParams, and the whole object is then sent as a
            // string. The thread-pool executor keeps the request from waiting behind other
            // AsyncTasks.
            CalronoHelper.putSafe(searchParams, "searchKeyword", searchText);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl, requestType, searchParams.toString());
        }
    }

    class DashboardFilterAdapter extends RecyclerView.Adapter<DashboardFilterAdapter.FilterViewHolder> {
        /**
         * Swapped between allItems and filtered arrays by the search classes; selection state is
         * kept in the dialog's selectedItems.
         */
        JSONArray items;
        public class FilterViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public CheckBox checkBox;

            FilterViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }

        @Override
        public int getItemCount() {
            // items is null until populate assigns it, so the count falls back to 0.
            return items == null ? 0 : items.length();
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_filter_list_item,
                    viewGroup, false);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FilterViewHolder holder, int position) {

            if (items.optJSONObject(position).has("name")) {
                holder.nameView.setText(items.optJSONObject(position).optString("name"));
            } else {
                holder.nameView.setText(items.optJSONObject(position).optString("display_lbl"));

            }
            // Rows are recycled, so the checked state or the highlight is set explicitly on every
            // bind.
            if (multiSelect) {
                if (isSelected(items.optJSONObject(holder.getAdapterPosition()))) {
                    holder.checkBox.setChecked(true);
                }
                else holder.checkBox.setChecked(false);
            }
            else {
                if (isSelected(items.optJSONObject(holder.getAdapterPosition())))
                    holder.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.sky_blue));
                else holder.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.whit));
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    // Multi-select toggles by the checkbox's current state. Single-select reports
                    // the item without dismissing here, and the listener gets the dialog as its
                    // third argument.
                    if (multiSelect) {
                        if (holder.checkBox.isChecked()) {
                            holder.checkBox.setChecked(false);
                            deselect(items.optJSONObject(holder.getAdapterPosition()));
                        }
                        else {
                            holder.checkBox.setChecked(true);
                            selectedItems.add(items.optJSONObject(holder.getAdapterPosition()));
                        }
                    }
                    else {
                        String display_lbl;
                        if (items.optJSONObject(holder.getAdapterPosition()).has("name")) {
                            display_lbl = items.optJSONObject(holder.getAdapterPosition()).optString("name");

                        } else {
                            display_lbl = items.optJSONObject(holder.getAdapterPosition()).optString("display_lbl");

                        }
                        listener.onSingleSelected(display_lbl,
                                items.optJSONObject(holder.getAdapterPosition()), DashboardFilterDialog.this);
                    }
                    // Rebinds this row so that its checkbox or highlight matches selectedItems.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }
    }

}
