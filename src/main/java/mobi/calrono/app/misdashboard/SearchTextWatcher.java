/*
 * Debounces the dialog's search box. Each change cancels the pending timer; a non-empty result
 * schedules a SearchTimerTask, and empty text restores the full list at once.
 */
package mobi.calrono.app.misdashboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Timer;

class SearchTextWatcher implements TextWatcher {
    final DashboardFilterDialog dialog;

    SearchTextWatcher(DashboardFilterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        // Cancelling here means that only the task scheduled after the last edit can still run.
        if (dialog.searchTimer != null) {
            dialog.searchTimer.cancel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text skips the timer and any remote search.
        if (s.length() == 0) {
            dialog.clearButton.setVisibility(View.GONE);
            dialog.adapter.items = dialog.allItems;
            dialog.adapter.notifyDataSetChanged();
        } else {
            dialog.clearButton.setVisibility(View.VISIBLE);
            // Debounce: filtering runs 300 ms after the last edit
            dialog.searchTimer = new Timer();
            dialog.searchTimer.schedule(new SearchTimerTask(this, s),
                    300);
        }
    }
}
