/*
 * Each constructor sets exactly one of adapter, contactListFragment or fragment, together with the
 * row position, which otherwise stays at -1. host() and DeleteConfirmListener branch on whichever
 * of these is non-null, checking adapter first.
 */
package mobi.calrono.appsv2;

import android.app.Activity;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Handles the row popup menu of the contacts list, the contact list page and the app's report
 * list: delete after a confirmation, and for reports a calendar reminder. Other items return false
 * so they are left unhandled here.
 */
class ReportMenuListener implements PopupMenu.OnMenuItemClickListener {
    ContactsAdapter adapter;
    ContactListFragment contactListFragment;
    AppLandingFragment fragment;
    int position = -1;
    ReportMenuListener(ContactsAdapter ca, int pos) {
        adapter = ca;
        position = pos;
    }

    ReportMenuListener(ContactListFragment contactListFragment, int pos) {
        this.contactListFragment = contactListFragment;
        this.position = pos;
    }

    ReportMenuListener(AppLandingFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    /**
     * Resolves the Activity for dialogs: the contacts fragment's activity, or else the
     * dataController of whichever page fragment was given.
     */
    private Activity host() {
        if (adapter != null) {
            return adapter.host.getActivity();
        }
        return contactListFragment != null ? contactListFragment.dataController : fragment.dataController;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.delete:
                // The confirm button runs a DeleteConfirmListener that reads the target and
                // position back from this listener.
                FeedViewUtils.showAlertDialog(host(), host().getString(R.string.dialog_are_you_sure_to_delete), R.drawable.icon_delete_header, host().getResources().getColor(R.color.logout_header), new DeleteConfirmListener(this));
                return true;
            case R.id.reminder:
                // Reminders are offered only for the landing fragment's reports; for other hosts
                // the item is left unhandled.
                if (fragment == null) {
                    return false;
                }
                String reportTitle = this.fragment.adapter.items.get(this.position).optString("repName");
                // For example, app "Sales" and report "Visit" give "Sales - Visit".
                String taskTitle = this.fragment.dataController.getAppJson().optString("appname") + " - " + reportTitle;
                DatePickerHelper.pickReminderDate(this.fragment.dataController, taskTitle);
                return true;
            default:
                return false;
        }
    }
}
