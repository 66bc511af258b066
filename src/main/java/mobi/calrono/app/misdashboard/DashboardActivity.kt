/*
 * Builds the dashboard screen: onCreate inflates the layout, styles the toolbar with the teal
 * theme, then places DashboardMisFragment in the root container, and the options-menu callback
 * sets the title.
 */
package mobi.calrono.app.misdashboard

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobi.calrono.app.CalronoAccountsBaseActivity
import mobi.calrono.app.R
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.BaseTheme
import mobi.calrono.appsv2.theme.TealTheme

/**
 * Hosts the dashboard fragment, which reads the account the activity was handed, under a
 * teal-themed toolbar.
 */
class DashboardActivity : CalronoAccountsBaseActivity() {

    override fun getScreenName(): String? = null

    private fun addDashboardFragment() {
        val dashboardFragment = DashboardMisFragment()

        val ft = supportFragmentManager.beginTransaction()
        // Replace swaps out any fragment already in root_layout, so each onCreate leaves exactly
        // one dashboard fragment there.
        ft.replace(R.id.root_layout, dashboardFragment)
        ft.commit()
    }

    fun setupToolbar() {
        val theme: BaseTheme = TealTheme(applicationContext)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // contentHelper must be assigned before the navigation icon and click listener below,
        // since both calls go through it.
        contentHelper = ToolbarStyler(toolbar, theme)
        setSupportActionBar(toolbar)
        toolbar.setBackgroundColor(theme.backgroundColor)
        applyStatusBarStyle(theme.surfaceColor)
        contentHelper.setNavigationIcon(
            ContextCompat.getDrawable(
                this, R.drawable.ic_round_arrow_back_ios_24
            )
        )

        contentHelper.setNavigationClickListener {
            // Runs back navigation 50 ms after the click on the view's handler rather than inside
            // the click callback.
            it.postDelayed({ onBackPressed() }, 50)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Must follow setContentView, because the toolbar lookup finds nothing before the layout
        // is inflated and the later toolbar calls would throw.
        setupToolbar()
        addDashboardFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Runs after setSupportActionBar has attached the toolbar, so the title lands on the
        // styled toolbar.
        supportActionBar?.setTitle("Dashboard")
        return super.onCreateOptionsMenu(menu)
    }

}
