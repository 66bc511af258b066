package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Handles the row popup menu; only delete is acted on.
 */
class ReportMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ContactListFragment fragment;
    final int position;


    ReportMenuListener(ContactListFragment contactListFragment, int pos) {
        this.fragment = contactListFragment;
        this.position = pos;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves other items to default handling.
        if (item.getItemId() != R.id.delete) {
            return false;
        }

        // Delete is never immediate; a confirmation dialog runs it through DeleteConfirmListener.
        FeedViewUtils.showAlertDialog(this.fragment.dataController, this.fragment.dataController.getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header,
                this.fragment.dataController.getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this));
        return true;
    }
}
