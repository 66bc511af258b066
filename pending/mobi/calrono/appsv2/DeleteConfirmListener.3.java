package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Confirm button of the delete dialog: deletes the report at the menu's position, then dismisses
 * the shared dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {
    final ReportMenuListener menuListener;

    DeleteConfirmListener(ReportMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View v) {
        this.menuListener.fragment.deleteReport(this.menuListener.position);
        FeedViewUtils.currentDialog.dismiss();
    }
}
