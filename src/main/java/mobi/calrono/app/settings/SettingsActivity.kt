/*
 * Hosts SettingsFragment in R.id.container, created with the activity's userId and accountId. The
 * fragment is added only on first creation, because after recreation the fragment manager restores
 * it.
 */
package mobi.calrono.app.settings

import android.os.Bundle
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (savedInstanceState == null) {
            val searchFragment = supportFragmentManager.beginTransaction()
            searchFragment.add(R.id.container, SettingsFragment.newInstance(userId,accountId))
            searchFragment.commit()
        }
    }

    override fun getScreenName(): String {
        return ""
    }
}
