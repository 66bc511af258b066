/*
 * Opens a downloaded document when its row is tapped, passing its URI and the MIME type the
 * content resolver reports for it to DocumentHelper.viewDocument.
 */
package mobi.calrono.app.feeds;

import android.view.View;

class OpenFileClickListener implements View.OnClickListener {
    final ResultRunnable runnable;

    OpenFileClickListener(ResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        DocumentHelper.viewDocument(
                runnable.task.activity,
                runnable.uri,
                runnable.task.activity.getContentResolver().getType(runnable.uri)
        );
    }
}
