package mobi.calrono.app.feedsV2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one document row: name, size, the download area with its progress bar and
 * percentage, the download icon and the whole row. Feed rows and My Day cards name the same views
 * differently, so each view is held under both names.
 */
public class DocumentViewHolder {
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final TextView percentText;
    public final ImageView downloadHint;
    public final ImageView actionView;
    public final TextView fileNameText;
    public final TextView fileSizeText;
    public final View downloadButton;
    public final View downloadArea;
    public final View documentView;
    public final View docSection;

    public DocumentViewHolder(ProgressBar progressBar, TextView percentView, ImageView actionButton,
                              TextView fileNameView, TextView fileSizeView, View progressSection, View docSection) {
        this.progressBar = progressBar;
        this.progressText = this.percentText = percentView;
        this.downloadHint = this.actionView = actionButton;
        this.fileNameText = fileNameView;
        this.fileSizeText = fileSizeView;
        this.downloadButton = this.downloadArea = progressSection;
        this.documentView = this.docSection = docSection;
    }

    /**
     * Returns a recycled row to the idle state before another document is bound to it.
     */
    public void reset() {
        progressBar.setProgress(0);
        percentText.setText("");
        actionView.setVisibility(View.VISIBLE);
        downloadArea.setVisibility(View.VISIBLE);
    }
}
