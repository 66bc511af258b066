package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Handles the popup menu for one report. The position is captured when the popup opens and is
 * still used later by the delete confirmation.
 */
class ReportMenuListener implements PopupMenu.OnMenuItemClickListener {
    final int position;
    final AppLandingFragment fragment;

    ReportMenuListener(AppLandingFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.delete) {
            // Deletion only happens after the user confirms in this dialog.
            FeedViewUtils.showAlertDialog(this.fragment.activity, this.fragment.activity.getString(R.string.dialog_are_you_sure_to_delete),
                    R.drawable.icon_delete_header, this.fragment.activity.getResources().getColor(R.color.logout_header),
                    new DeleteConfirmListener(this));
            return true;
        } else if (itemId == R.id.reminder) {
            String reportTitle = this.fragment.adapter.items.get(this.position).optString("repName");
            // The reminder title joins the app name and the report name, for example "Sales -
            // Visit 12".
            String taskTitle = this.fragment.activity.getAppJson().optString("appname") + " - " + reportTitle;
            DatePickerHelper.pickReminderDate(this.fragment.activity, taskTitle);
            return true;
        } else {
            return false;
        }
    }
}
