/*
 * Shows a searchable, pageable list of dropdown options for the field JSON passed in the "field"
 * extra. onCreate builds a DropdownViewModel from that extra, creates the adapter, starts the
 * first fetch, and observes the items and the load-state string. A search is sent 400 ms after the
 * last keystroke: it clears the list and fetches again with no seq_id. Scrolling to the last item
 * fetches the next page using that item's pagination value. A tap either returns one item at once
 * or toggles it in a selection that the done action returns; both finish with result code 1.
 */
package mobi.calrono.appsv2.dropdown.ui

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.types.DropdownTypes
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownViewModelFactory
import mobi.calrono.appsv2.theme.BaseTheme
import mobi.calrono.appsv2.theme.DefaultTheme2

class ApiDropdownList : BaseActivity(), ItemSelectListener {

    lateinit var viewModel: DropdownViewModel
    lateinit var adapter: BaseDropdownAdapter
    lateinit var toolBar: Toolbar
    lateinit var progress: ProgressBar
    /**
     * editText is assigned only in onCreateOptionsMenu, when the search view exists.
     */
    lateinit var editText: EditText


    /**
     * The getter re-parses the intent extra on every read; onCreate reads it once to build the
     * factory.
     */
    private val dropdownPageInputs: DropdownPageInputs
        private get() {
            val jsonObject = LibHelper.prepareJsonObject(intent.getStringExtra("field"))
            return DropdownPageInputs(jsonObject)
        }

    /**
     * An empty selection keeps the screen open and shows a toast instead of returning a result.
     */
    private fun submitSelection() {
        if (!viewModel.hasNoSelection()) {
            setResult(1, viewModel.buildResultIntent())
            finish()
        } else {
            //Show error message
            Toast.makeText(applicationContext, R.string.select_item, Toast.LENGTH_LONG).show()
        }
    }

    private fun loadNextPage(seq_id: String) {
        // seq_id stays in reqParams, so later fetches keep paging from it until applySearch clears
        // it.
        viewModel.reqParams.seq_id = seq_id
        viewModel.fetchOptions()
    }

    /**
     * The argument is the search text. The adapter's list is emptied first, so the new results do
     * not follow the old ones.
     */
    private fun applySearch(seq_id: String) {
        adapter.getItems().clear()
        viewModel.reqParams.search = seq_id
        viewModel.reqParams.seq_id = null
        viewModel.fetchOptions()
    }

    private fun returnItem(item: DropdownListItem) {
        setResult(1, viewModel.buildItemIntent(item))
        finish()
    }


    //region Setup UI
    private fun setupList() {
        // The layout must contain these ids, or the !! calls throw.
        val recyclerView: RecyclerView  = findViewById(R.id.list)!!
        toolBar = findViewById(R.id.tool_bar)!!
        progress = findViewById(R.id.progress)!!

         setupToolbar()
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        // Setting the Adapter with the recyclerview
        adapter = viewModel.createAdapter(this@ApiDropdownList)
        recyclerView.adapter = adapter
        // For the DropdownTypes.API type, no scroll listener is added, so that list never loads
        // further pages.
        if (DropdownTypes.API == viewModel.repository.type) return
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override
            fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
            override
            fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // visibleItemCount is actually the adapter's total item count, and
                // pastVisibleItems is the last visible position.
                val visibleItemCount: Int =
                    (recyclerView.getLayoutManager() as LinearLayoutManager).getItemCount()
                val pastVisibleItems: Int =
                    (recyclerView.getLayoutManager() as LinearLayoutManager).findLastVisibleItemPosition()
                val reports: ArrayList<DropdownListItem> =
                    (recyclerView.getAdapter() as BaseDropdownAdapter).getItems()
                if (reports.size > 0) { // Retrieving the last record
                    val lastVisible: DropdownListItem = reports[reports.size - 1]
                    // The loading check stops repeated page requests while one is in flight,
                    // because "loading" is set before each call is enqueued.
                    if (viewModel.repository.enabled || viewModel.isLoading()) {
                        return
                    }
                    // The check passes when the last item is on screen: with 20 items and position
                    // 19 visible, 20 <= 20 loads the next page.
                    if (visibleItemCount <= pastVisibleItems + 1) {
                        loadNextPage(lastVisible.pagination!!)
                    }
                }
            }
        })
    }

    /**
     * contentHelper is assigned here and used later in onCreateOptionsMenu, so setupList must run
     * before the menu is created.
     */
    open fun setupToolbar() {
        setSupportActionBar(toolBar)
        val theme: BaseTheme = DefaultTheme2(applicationContext)
        contentHelper = ToolbarStyler(toolBar, theme)
        applyStatusBarStyle(theme.surfaceColor)

    }

    //endregion Setup UI


    //region Overrides
    override
    /**
     * When isMultiSelect() is true, the tapped item is returned at once; otherwise, it is toggled
     * and only returned through the done action.
     */
    fun onItemSelected(dropdownListItem: DropdownListItem) {

        //if select one option. Return the selection.
        if (viewModel.isMultiSelect()) {
            returnItem(dropdownListItem)
        } else {
            viewModel.toggleSelection(dropdownListItem)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_api_dropdown_list)
        // The ViewModel must exist before setupList, which asks it for the adapter.
        viewModel = ViewModelProvider(
            this,
            DropdownViewModelFactory(dropdownPageInputs)
        ).get(DropdownViewModel::class.java)
        setupList()
        viewModel.fetchOptions()

        // Subscribing the LiveData in the ViewModel using the Observer
        viewModel.getItems().observe(this
        ) { items ->
            adapter.setItems(items)
        }

        viewModel.getNetworkState().observe(this
        ) { networkState ->
            //show loader
            if ("loading" == networkState) {
                progress.setVisibility(View.VISIBLE)
            } else progress.setVisibility(View.GONE)

        }

    }

    override fun getScreenName(): String {
        return ""
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.api_dd_list, menu)
        // The back arrow only finishes the activity, with no result set.
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(applicationContext,
            R.drawable.ic_arrow_back_white_24dp))
        contentHelper.setStyledTitle(viewModel.getDropdownField().optString("lbl"))
        contentHelper.setNavigationClickListener(
            View.OnClickListener { view: View? ->
                finish()
            })

        // For fields of type "dd", the done item is hidden.
        if (viewModel.getDropdownField().optString("type") == "dd" && menu != null) {
            val menuItem: MenuItem? = menu.findItem(R.id.menu_item_done)
            if (menuItem != null) {
                menuItem.setVisible(false)
            }
        }
        // The search menu item and its SearchView action view are required; a null menu throws
        // here.
        val item: MenuItem = menu!!.findItem(R.id.search)
        val searchView: SearchView = item.getActionView() as SearchView
        editText = searchView.findViewById(R.id.search_src_text)!!
        editText.setHint(getString(R.string.search))
        editText.addTextChangedListener(searchWatcher)
        contentHelper.styleSearchView(menu.findItem(R.id.search))
        return true
    }

    //on done action
    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_done) {
                submitSelection()
        }
        // Every menu item is reported as handled.
        return true
    }

    // A Runnable which will finally initiate the search request.
    var searchRunnable = Runnable { applySearch(editText.getText().toString()) }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    var handler: Handler = Handler()

// TextWatcher listening to text changes in the input box
    private val searchWatcher: TextWatcher = object : TextWatcher {
        override
        fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override
        fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // handler will house the runnable. In case if there is already a runnable
            // running, we want it to cancel and run only the last search string.
            handler.removeCallbacksAndMessages(null)
            // Delay the run till there is a pause in key strokes.
            handler.postDelayed(searchRunnable, 400)
        }

        override
        fun afterTextChanged(s: Editable) {}
    }

    //endregion


}
