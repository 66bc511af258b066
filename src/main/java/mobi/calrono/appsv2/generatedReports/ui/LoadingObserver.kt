/*
 * Shows the progress bar only while the observed status equals loading; a null status throws.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Observer

internal class LoadingObserver(private val bar: ProgressBar) : Observer<String?> {
    override fun onChanged(t: String?) {
        bar.visibility = if (t!! == "loading") View.VISIBLE else View.GONE
    }
}
