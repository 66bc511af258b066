/*
 * Shows and edits the attendee list of one event, whose id comes from the "_id" extra. onCreate
 * reads the extras, builds the view model from those params and observes three streams. A list
 * stream fills the adapter and toggles the empty image. A state stream switches between the
 * full-screen loader and the bottom paging spinner. A single-user stream puts a newly added guest
 * at the top. Scrolling to the end asks for the next page. Text typed in the toolbar search clears
 * the list and starts a new search. Status picks from the adapter and names from AddUserDialog are
 * both passed on to the view model.
 */
package mobi.calrono.app.eventAttendace

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.core.view.MenuItemCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import mobi.calrono.app.feedsV2.models.AttendanceStatuses
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.CachedTheme

class EventAttendanceActivity : BaseActivity(), AttendeeSelectListener, AttendanceResultListener {

    private lateinit var toolbar: Toolbar
    lateinit var searchEditText: EditText
    /**
     * Built when the field initialises, with this activity as its selection listener; its status
     * list is set later from the intent extras.
     */
    val adapter = EventAttendanceAdapter(this)
    lateinit var viewModel: EventAttendanceViewModel
    lateinit var params: AttendanceUserParams
    lateinit var emptyImage: ImageView
    lateinit var fabButton: FloatingActionButton
    /**
     * Holds the last query sent to search; starting at "" means an empty text change starts no
     * search.
     */
    private var searchQuery: String = ""

    lateinit var progressSection: View
    lateinit var initialLoader: ProgressBar
    lateinit var feedsThemes: CachedTheme

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_attendance)
        // Order matters: setupToolbar needs the toolbar bound here, and the view model factory
        // needs params, which readIntentExtras sets.
        bindViews()
        setupToolbar()
        readIntentExtras()
        val attendanceViewModelFactory = EventAttendanceViewModelFactory(params)
        viewModel = ViewModelProvider(this, attendanceViewModelFactory)
            .get(EventAttendanceViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.adapter = adapter
        viewModel.usersLiveData
            .observe(this, object: Observer<ArrayList<AttendanceUser>?>{
                override fun onChanged(users: ArrayList<AttendanceUser>?) {
                    adapter.addUsers(users!!)
                    // Visibility follows the adapter's item count after the update, not the size
                    // of the list just emitted.
                    if (adapter.itemCount > 0) {
                        emptyImage.visibility = View.GONE
                    } else{
                        emptyImage.visibility = View.VISIBLE
                    }
                }

            })


        viewModel.networkState
            .observe(this, object: Observer<String?>{
                override fun onChanged(s: String?) {
                    // Any other value, null included, leaves both indicators as they are.
                    when (s) {
                        "pagination" -> {
                            progressSection.visibility = View.VISIBLE
                            initialLoader.visibility = View.GONE
                        }
                        "loading" -> {
                            initialLoader.visibility = View.VISIBLE
                            progressSection.visibility = View.GONE
                        }
                        "loaded" ->{
                            progressSection.visibility = View.GONE
                            initialLoader.visibility = View.GONE
                        }
                    }
                }
            })

        viewModel.userLiveData
            .observe(this, object: Observer<AttendanceUser?>{
                override fun onChanged(user: AttendanceUser?) {
                    // Null emissions are ignored; each non-null user is prepended rather than
                    // appended.
                    if (user!=null) {
                        adapter.addUserAtTop(user)
                    }
                }
            })

        // Offline, no first page is requested; because paging below needs a non-empty list,
        // scrolling requests nothing either.
        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
            viewModel.reload()
        } else {
            Toast.makeText(
                applicationContext,
                applicationContext.getString(R.string.no_network_available),
                Toast.LENGTH_SHORT
            ).show()
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val itemCount =
                    recyclerView.layoutManager?.itemCount ?: 0
                // Holds the last visible position, which the end-of-list test below needs.
                val firstVisibleItem =
                    (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Only the "loading" state or an empty list blocks another page. Example: itemCount 20 and
                // firstVisibleItem 19 gives 20 <= 20, so the next page is requested.
                if (viewModel.networkState.value.equals("loading")
                    .not() && itemCount <= firstVisibleItem + 1 && adapter.users.isNotEmpty()
                ) {
                    val lastUser = adapter.users[adapter.users.size - 1]
                    // The next page is keyed by the last listed user's seq_id and the current
                    // search text, so paging stays within the active filter. The first page can be
                    // laid out before the menu (and its search box) exists: no search text yet.
                    viewModel.loadUsers(lastUser.seq_id, if (::searchEditText.isInitialized) searchEditText.text.toString() else "")
                }
            }

        })
        // The button is hidden in bindViews; the toolbar's add-guest item opens the same dialog.
        fabButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@EventAttendanceActivity.launchAddUserDialog()
            }

        })

    }

    private fun launchAddUserDialog(){
        // This activity is passed as the callback, so entered names come back through onResult.
        val addUserDialog = AddUserDialog(this)
        addUserDialog.show(supportFragmentManager, "new_user")
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.tool_bar)
        progressSection = findViewById(R.id.progressSection)
        initialLoader = findViewById(R.id.initialLoader)
        emptyImage = findViewById(R.id.emptyImage)
        fabButton = findViewById(R.id.fab_btn)

        // The button starts hidden; guests are added from the toolbar item instead.
        fabButton.visibility = View.GONE
    }

    private fun readIntentExtras() {
        val intent = intent
        // The event id extra is required: without "_id" the non-null assertion throws before the
        // view model exists.
        val eventId = intent.getStringExtra("_id")
        params = AttendanceUserParams(eventId!!)
        // The status list is optional; when present it goes to the adapter, which offers those
        // statuses for selection.
        if (intent.hasExtra("attendance_status")) {
            val attendanceStatuses: java.util.ArrayList<AttendanceStatuses>? = intent.getParcelableArrayListExtra("attendance_status")
            adapter.setStatusList(attendanceStatuses!!)

        }
    }

    override fun onAttendeeSelected(attendanceUser: AttendanceUser, status: String) {
        // The adapter reports a status pick for one user; the view model applies it.
        viewModel.updateStatus(attendanceUser, status)
    }

    override fun onResult(name: String) {
        // The view model builds a user from the trimmed name and then adds it; any user it emits
        // on userLiveData appears at the top of the list.
        val attendanceUser = viewModel.getUserByName(name)
        viewModel.addUser(attendanceUser)
    }

    private fun filterUsers(query: String) {
        // Only a changed query searches. Typing "a" then "ab" starts two searches; setting the
        // same text again starts none. Rows are cleared first, so results never mix with rows from
        // the old query.
        if (searchQuery != query) {
            adapter.clearUsers()
            viewModel.search(query)
            searchQuery = query
        }
    }


    fun setupToolbar(){
        feedsThemes = CachedTheme.getInstance(applicationContext,1)
        // contentHelper is set here and used in onCreateOptionsMenu, so this must run in onCreate,
        // before the menu is built.
        contentHelper = ToolbarStyler(toolbar, feedsThemes)
        applyStatusBarStyle(feedsThemes.surfaceColor)
        setSupportActionBar(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event_attendance_list, menu)
        val searchItem: MenuItem = menu!!.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        val addGuestItem:MenuItem = menu.findItem(R.id.done)

        // The "done" item's action view is a TextView that serves as the add-guest button.
        val addGuestItemText: TextView = addGuestItem.actionView as TextView
        addGuestItemText.setTextColor(Color.parseColor("#1e88e5"));
        addGuestItemText.setText(getString(R.string.add_guest));

        contentHelper.styleSearchView(searchItem)
        // search_src_text is the SearchView's inner text field; keeping it lets the scroll
        // listener page with the current query.
        searchEditText = searchView.findViewById<View>(R.id.search_src_text) as EditText;
        searchEditText.setHint(getString(R.string.search));
        contentHelper.setStyledTitle(getString(R.string.mark_attendence))

        searchEditText.addTextChangedListener(object: TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }


            override fun beforeTextChanged(sequence: CharSequence?, start: Int,
                                           before: Int, count: Int) {
            }


            override fun onTextChanged(sequence: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                // Fires on every keystroke; filterUsers drops calls whose text equals the last
                // query.
                filterUsers(sequence.toString())
            }
        })

        contentHelper.setNavigationClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The navigation icon closes the screen.
                finish()
            }
        })

        addGuestItemText.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                this@EventAttendanceActivity.launchAddUserDialog()
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun getScreenName(): String {
        return ""
    }


}
