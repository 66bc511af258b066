package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;

/**
 * Runs when deletion is confirmed, and hides the dialog whether or not a row was removed. On the
 * contact list and report list pages the page deletes the report at the menu's position.
 */
class DeleteConfirmListener implements View.OnClickListener {
    ReportMenuListener menuListener;
    DeleteConfirmListener(ReportMenuListener rml) {
        menuListener = rml;
    }

    @Override
    public void onClick(View v) {
        if (menuListener.adapter == null) {
            if (menuListener.contactListFragment != null) {
                menuListener.contactListFragment.deleteReport(menuListener.position);
            } else {
                menuListener.fragment.deleteReport(menuListener.position);
            }
        } else if (menuListener.position >= 0) {
            JSONArray reportIds = new JSONArray();
            // The id is read before the row is removed, since removal shifts later rows down.
            reportIds.put(menuListener.adapter.items.get(menuListener.position).optString("_id"));

            menuListener.adapter.items.remove(menuListener.position);
            menuListener.adapter.notifyDataSetChanged();

            menuListener.adapter.host.applyContacts(reportIds, menuListener.position);
        }
        FeedViewUtils.currentDialog.hide();
    }
}
