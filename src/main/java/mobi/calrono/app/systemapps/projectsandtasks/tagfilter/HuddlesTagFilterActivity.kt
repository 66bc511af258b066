/*
 * Shows a tag filter screen: the chosen tags live in a TagFilterViewModel and appear as a
 * horizontal strip, with a ViewPager filled by TagsPagerAdapter below it. Tags first come from the
 * launching intent. They can then be changed through TagSelectActivity, and fragments sharing the
 * ViewModel can also change them. Each change is written to viewModel.tags, so every observer
 * refreshes. onCreate must read the intent extras before anything touches viewModel, then run
 * initViews, onViewsReady and setupViewPager in that order.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.appsv2.theme.LightTheme

class HuddlesTagFilterActivity : BaseActivity() {

    private lateinit var topToolbar:Toolbar
    private lateinit var viewPager:ViewPager

    private lateinit var tagAdapter:TagsAdapter
    private lateinit var appTheme: LightTheme
    private lateinit var viewPagerTabs: TabLayout
    private lateinit var tagsTabList: RecyclerView

    private var fromProject = false

    /**
     * Created lazily so the factory receives projectId. The first access is in onCreate after the
     * extra is read; any earlier access would build the ViewModel with a null projectId.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, TagFilterViewModelFactory(projectId, application)).get(
            TagFilterViewModel::class.java)
    }

    private var projectId:String? = null

    private fun initViews(){

        appTheme = LightTheme(this)
        topToolbar = findViewById(R.id.tool_bar)
        var appBar = findViewById<AppBarLayout>(R.id.appBar)
        viewPager = findViewById(R.id.viewPager)
        viewPagerTabs = findViewById(R.id.tabLayout)
        tagsTabList = findViewById(R.id.tagsTabList)
        topToolbar.inflateMenu(R.menu.huddles_tag_select_menu)
        viewPagerTabs.setSelectedTabIndicatorColor(ContextCompat.getColor(applicationContext,R.color.calrono_title))

        topToolbar.title = "Tag Filter"
        topToolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.bottom_nav_back))
        topToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        topToolbar.setOnMenuItemClickListener {
            if(it.itemId == R.id.tagSelect) {
                // Passes the current tags, or an empty list when there are none, so the picker
                // starts from them. The answer comes back in onActivityResult under request code
                // 42.
                startActivityForResult(TagSelectActivity.Launcher.createIntentWithSelection(this,(viewModel.tags.value ?: arrayListOf<TagsDetail>()) as ArrayList<TagsDetail>, accountId), 42)
            }
            // Returns true for every menu item, so each click is reported as handled.
            true
        }


        tagAdapter = TagsAdapter()
        tagsTabList.setHasFixedSize(true)
        tagsTabList.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        tagsTabList.adapter = tagAdapter

        // Keeps the strip in step with viewModel.tags, including tags added by fragments that
        // share this ViewModel.
        viewModel.tags.observe(this, Observer { tags ->
            tagAdapter.setTags(tags)
        })

    }

    private fun setupViewPager() {
        // Relies on initViews having already set appTheme, viewPagerTabs and tagsTabList.
        viewPagerTabs.setTabTextColors(appTheme.tabTextColor,appTheme.titleColor)
        // Filtering inside a single project: tabs are not needed
        if( projectId != null ) {
            // With the tabs gone, the added bottom margin keeps the tag strip off the pager.
            viewPagerTabs.visibility = View.GONE
            (tagsTabList.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = resources.getDimensionPixelOffset(R.dimen.default_margin)
        }
        viewPager.adapter = TagsPagerAdapter(supportFragmentManager, projectId)
        viewPagerTabs.setupWithViewPager(viewPager)
        // Opens on the second page (index 1) when launched with from_project set.
        if( fromProject ) {
            viewPager.currentItem = 1
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the tag picker's result is handled, and a cancelled pick leaves the tags as they
        // were.
        if( requestCode == 42 ) {
            if( resultCode == RESULT_OK ) {
                viewModel.tags.value = data?.getParcelableArrayListExtra("selectedTags")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.huddles_tag_filter_activity)


        if( intent.hasExtra("projectId"))
            projectId = intent.getStringExtra("projectId")
        fromProject = intent.getBooleanExtra("from_project",false)
        // First access to viewModel, so projectId must already be set above.
        viewModel.tags.value = intent.getParcelableArrayListExtra("selectedTags")




        // Views must be bound before setupViewPager uses them; onViewsReady runs between the two
        // steps.
        initViews()
        onViewsReady()
        setupViewPager()

    }
    open fun onViewsReady() {}

    override fun getScreenName(): String {
        return ""
    }
}
