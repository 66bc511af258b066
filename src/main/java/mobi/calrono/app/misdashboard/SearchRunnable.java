/*
 * Runs on the dialog's handler after the debounce. It filters the list again from the current
 * text, and for three or more characters in a dialog that has a SearchTask it also queries the
 * server.
 */
package mobi.calrono.app.misdashboard;

class SearchRunnable implements Runnable {
    final SearchTimerTask task;

    SearchRunnable(SearchTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final DashboardFilterDialog.DashboardFilterAdapter adapter = task.watcher.dialog.adapter;
        adapter.items = task.watcher.dialog.filterItems(task.text.toString());
        adapter.notifyDataSetChanged();
        if (task.text.length() >= 3 && task.watcher.dialog.searchTask != null) {
            task.watcher.dialog.searchTask.search(task.text.toString());
        }
    }
}
