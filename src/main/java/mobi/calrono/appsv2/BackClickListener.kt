/*
 * A shared click listener that sends toolbar back clicks to the host activity's handleBack, if one
 * is stored.
 */
package mobi.calrono.appsv2

import android.view.View

internal class BackClickListener : View.OnClickListener {
    @Override
    override fun onClick(v: View?) {
        NavigationHolder.secondaryFragment?.handleBack()
    }

    companion object {
        private val instance: BackClickListener? = BackClickListener()
        fun getInstance(): BackClickListener? {
            return instance
        }
    }
}
