/*
 * Fires on the Timer's background thread and hands the work to the dialog's Handler, because
 * adapter changes must happen on the thread that owns the views.
 */
package mobi.calrono.app.misdashboard;

import android.text.Editable;

import java.util.TimerTask;

class SearchTimerTask extends TimerTask {
    final Editable text;
    final SearchTextWatcher watcher;

    SearchTimerTask(SearchTextWatcher watcher, Editable text) {
        this.watcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        watcher.dialog.handler.post(new SearchRunnable(this));
    }
}
