package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.FeedViewUtils;

/**
 * Confirm button of the delete dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {
    final ReportMenuListener menuListener;

    DeleteConfirmListener(ReportMenuListener reportMenuListener) {
        menuListener = reportMenuListener;
    }

    @Override
    public void onClick(View v) {
        // Deletes the position captured when the popup opened, then hides the shared current
        // dialog.
        menuListener.fragment.deleteReport(menuListener.position);
        FeedViewUtils.currentDialog.hide();
    }
}
