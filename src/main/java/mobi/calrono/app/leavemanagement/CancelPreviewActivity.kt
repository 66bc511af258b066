/*
 * Screen that shows the cancel-leave preview: onCreate sets the layout, styles the toolbar, then
 * puts a CancelLeaveFragment into the preview container. The toolbar must be set up before
 * onPrepareOptionsMenu runs, because that callback writes the title through contentHelper, which
 * setupToolbar assigns.
 */
package mobi.calrono.app.leavemanagement

import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.GreenTheme

class CancelPreviewActivity : BaseActivity() {

    private lateinit var actionBarHelper: GreenTheme

    override fun getScreenName(): String? = null

    private fun addPreviewFragment() {
        val leavePreviewFragment: Fragment = CancelLeaveFragment()

        // The fragment gets the extras this activity was started with, so whatever the caller put
        // in the intent reaches it.
        leavePreviewFragment.arguments = intent.extras

        val fTransaction = supportFragmentManager.beginTransaction()
        // Put the preview fragment into its container
        fTransaction.replace(R.id.fragment_preview, leavePreviewFragment, "leave_preview")
        fTransaction.commit()
    }

    fun setupToolbar() {
        actionBarHelper = GreenTheme(applicationContext)
        contentHelper = ToolbarStyler (findViewById<Toolbar>(R.id.toolbar),actionBarHelper)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The status bar takes the theme's surface color.
        applyStatusBarStyle(actionBarHelper.surfaceColor)

        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp))

        contentHelper.setNavigationClickListener(View.OnClickListener {
            // onBackPressed is posted to the tapped view and runs 50 ms after the tap, not inside
            // the click handler.
            it.postDelayed({ onBackPressed() }, 50)
        })

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_cancel_preview)

        setupToolbar()
        addPreviewFragment()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        contentHelper.setStyledTitle(getString(R.string.leave))
        return super.onPrepareOptionsMenu(menu)
    }

}
