package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Handles only the delete item. Other items return false so they are left unhandled here.
 */
class ReportMenuListener implements PopupMenu.OnMenuItemClickListener {
    ContactsAdapter adapter;
    /**
     * -1 means no row. DeleteConfirmListener then deletes nothing.
     */
    int position = -1;
    ReportMenuListener(ContactsAdapter ca, int pos) {
        adapter = ca;
        position = pos;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.delete:
                FeedViewUtils.showAlertDialog(adapter.host.getActivity(), adapter.host.getActivity().getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header, adapter.host.getActivity().getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this));
                return true;
            default:
                return false;
        }
    }
}
