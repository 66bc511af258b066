/*
 * Screen that lists the files of one generated report. It reads the report id and name from the
 * launching intent and places GeneratedReportsFragment for that id in the holder container. It
 * then shows the name as the toolbar title, with a back arrow that finishes the activity.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.BaseTheme
import mobi.calrono.appsv2.theme.DefaultTheme2

class GeneratedFilesActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private var repName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generated_files)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val appTheme: BaseTheme = DefaultTheme2(this)
        contentHelper = ToolbarStyler(toolbar, appTheme)
        applyStatusBarStyle(appTheme.surfaceColor)
        supportFragmentManager.beginTransaction().run {
            // Both extras are required, and a missing one throws here;
            // ReportsFragment.onReportGenerated puts them under these keys.
            repName = intent.getStringExtra("repName")!!
            val reportId = intent.getStringExtra("reportId")!!
            replace(R.id.holder, GeneratedReportsFragment.newInstance(reportId))
            commit()
        }
    }

    override fun getScreenName(): String = ""

    /**
     * Sets the title here, after onCreate has already read repName from the intent.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        toolbar.title = repName
        toolbar.navigationIcon = ContextCompat.getDrawable(
            toolbar.context,
            R.drawable.ic_arrow_back_black_24dp
        )
        toolbar.setNavigationOnClickListener {
            finish()
        }
        return super.onCreateOptionsMenu(menu)
    }
}
