/*
 * Stateless button listener that only dismisses its dialog; the delete dialog uses it for its
 * cancel button.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
