/*
 * Shows a searchable list of members for the id and type passed in the "_id" and "type" intent
 * extras. onCreate builds the toolbar and the list, then gets a MemberListViewModel from a factory
 * seeded with those extras and observes two LiveData streams. New lists go to the adapter, and
 * network-state strings drive the spinners, the bottom padding and the empty-search text before
 * being forwarded to the adapter. The search field is set up when the options menu is created and
 * waits 400 ms after the last keystroke before it searches and invalidates the current data
 * source.
 */
package mobi.calrono.app.MemberDirectory

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.R
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.BaseTheme
import mobi.calrono.appsv2.theme.DefaultTheme

class MemberListActivity : BaseActivity() {


    private var searchView: SearchView? = null
    lateinit var progressBar: ProgressBar
    private var searchMenuItem: MenuItem? = null
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity;
     * only the pending search runnable is posted to it.
     */
    val handler = Handler()
    /**
     * Holds the latest text from the search field. The delayed runnable reads it when it fires, so
     * it searches the newest text rather than the text at posting time.
     */
    var searchQuery = ""
    lateinit var memberDetailsViewModel: MemberListViewModel
    lateinit var newMemberListAdapter: MemberListAdapter

    fun setupToolbar(){
        val theme: BaseTheme = DefaultTheme(applicationContext)
        contentHelper = ToolbarStyler( findViewById<Toolbar>(R.id.toolbar), theme)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyStatusBarStyle(theme.surfaceColor)
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white))
        contentHelper.setNavigationClickListener{
            it.postDelayed({
                this.onBackPressed()
            }, 50)
        }
    }

    /**
     * Called from onCreateOptionsMenu. It needs contentHelper from setupToolbar, and its runnable
     * needs memberDetailsViewModel and progressBar from onCreate.
     */
    fun setupSearchView(menuItem: MenuItem) {
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        searchView = MenuItemCompat.getActionView(menuItem) as SearchView
        val searchEditText = searchView!!.findViewById<EditText>(R.id.search_src_text)!!
        searchEditText.setTextColor(Color.WHITE)
        searchEditText.hint = getString(R.string.search)
        val searchViewA = menuItem.actionView as SearchView
        contentHelper.tintDrawable(menuItem.icon)
        searchViewA.setSearchableInfo(searchManager!!.getSearchableInfo(componentName))
        // Runs the search once typing has paused
        val searchRunnable = Runnable {
            memberDetailsViewModel.search(searchQuery)
            progressBar.visibility = View.VISIBLE
            findViewById<CalronoTextView>(R.id.txtSearchResult)!!.visibility = View.GONE
            findViewById<ProgressBar>(R.id.bottomProgress)!!.visibility = View.GONE
            // Runs after search has been given the query, so the data source rebuilds its list for
            // that query; the views are reset first so that only the main spinner shows while it
            // reloads.
            memberDetailsViewModel.dataSourceLiveData.value?.invalidate()
        }
        searchViewA.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery = newText
                // Clearing every pending callback before posting debounces the search. If "a", "b"
                // and "c" are typed 100 ms apart, only one search, for "abc", runs, 400 ms after
                // the last key.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(searchRunnable, 400)
                return true
            }
        })
    }

    /**
     * isIconified is read before the search view is reset. A press while search is open therefore
     * only clears and collapses it, and super.onBackPressed runs only when the search view was
     * already iconified.
     */
    override fun onBackPressed() {
        searchView?.clearFocus()
        var isIconified = false
        if(null != searchView) {
            isIconified = searchView!!.isIconified
        }
        if (null != searchView) {
            searchView!!.setIconifiedByDefault(true)
        }
        if (null != searchView) {
            searchView!!.setQuery("", false)
        }
        if (null != searchView) {
            searchView!!.isIconified = true
        }
        searchView?.clearFocus()
        searchMenuItem?.collapseActionView()
        if(isIconified){
            super.onBackPressed()
        }
    }

    override fun getScreenName(): String? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_list)
        setupToolbar()
        progressBar = findViewById(R.id.progress_bar)!!
        // With clip-to-padding off, rows can draw into the bottom padding that is added while the
        // bottom spinner shows.
        findViewById<RecyclerView?>(R.id.rv_memberlist)!!.also {
            it.setClipToPadding(false)
        }.layoutManager = LinearLayoutManager(applicationContext)

        findViewById<RecyclerView?>(R.id.rv_memberlist)!!.invalidateItemDecorations()
        newMemberListAdapter = MemberListAdapter(this)
        findViewById<RecyclerView?>(R.id.rv_memberlist)!!.adapter =  newMemberListAdapter

        val memberDirMethodObj = MemberDirMethodObj()

        memberDirMethodObj.id =  intent.getStringExtra("_id")
        memberDirMethodObj.type =  intent.getStringExtra("type")

        // The factory hands memberDirMethodObj to the view model, and ViewModelProviders keeps the
        // same instance across configuration changes.
        memberDetailsViewModel = ViewModelProviders.of(this, MemberDirectoryViewModelFactory(memberDirMethodObj))
            .get(MemberListViewModel::class.java)

        // Handles the states "loaded", "search_result_empty", "all_loaded" and "error"; every state,
        // including others, is also forwarded to the adapter.
        memberDetailsViewModel.networkState.observe(this, Observer {
            if(it == "loaded"){
                progressBar.visibility = View.GONE
                // With more than six items, the bottom spinner shows and 150 px of bottom padding
                // is reserved; with six or fewer, the spinner is hidden and the padding removed.
                if(newMemberListAdapter.itemCount > 6) {
                    findViewById<ProgressBar?>(R.id.bottomProgress)!!.visibility = View.VISIBLE
                    findViewById<RecyclerView?>(R.id.rv_memberlist)!!.also {
                        it.setPadding(0,0,0, 150)
                    }
                }
                else{
                    findViewById<ProgressBar?>(R.id.bottomProgress)!!.visibility = View.GONE
                    findViewById<RecyclerView?>(R.id.rv_memberlist)!!.also {
                        it.setPadding(0,0,0, 0)
                    }
                }
                findViewById<CalronoTextView>(R.id.txtSearchResult)!!.visibility = View.GONE
            }
            if(it == "search_result_empty") {
                findViewById<CalronoTextView>(R.id.txtSearchResult)!!.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                findViewById<ProgressBar?>(R.id.bottomProgress)!!.visibility = View.GONE
            }
            // On "all_loaded" every indicator is hidden and the padding removed, whatever the item
            // count, unlike "loaded".
            if(it == "all_loaded"){
                progressBar.visibility = View.GONE
                findViewById<ProgressBar?>(R.id.bottomProgress)!!.visibility = View.GONE
                findViewById<CalronoTextView>(R.id.txtSearchResult)!!.visibility = View.GONE
                findViewById<RecyclerView?>(R.id.rv_memberlist)!!.also {
                    it.setPadding(0,0,0, 0)
                }
            }
            // On "error" only the spinners are hidden; the result text and the padding stay as
            // they were.
            if(it == "error"){
                progressBar.visibility = View.GONE
                findViewById<ProgressBar?>(R.id.bottomProgress)!!.visibility = View.GONE
            }
            newMemberListAdapter.setLoadState(it)
        })

        memberDetailsViewModel.memberList.observe(this, Observer {
            newMemberListAdapter.submitList(it)
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The search menu item, and with it the search view, exists only after this inflate.
        val name = intent.getStringExtra("name")
        menuInflater.inflate(R.menu.member_list_menu, menu)
        searchMenuItem = menu?.findItem(R.id.action_search)
        searchMenuItem?.let {
            setupSearchView(it)
        }
        supportActionBar?.title = name
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        contentHelper.tintMenuIcons(menu)
        contentHelper.styleSearchView(searchMenuItem)
        return super.onPrepareOptionsMenu(menu)
    }

}
