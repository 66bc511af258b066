/*
 * Holds the views of one attachment row, looked up once by id when the holder is created, so the
 * adapter can bind rows without repeated findViewById calls.
 */
package mobi.calrono.app.email;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class NewMailAttachmentViewHolder extends RecyclerView.ViewHolder {


    /**
     * Package-private so AttachmentsAdapter can set these views directly.
     */
    TextView fileName;
    TextView fileSize;
    ImageView fileIcon;
    ImageView downloadButton;

    RelativeLayout progressLayout;


    public NewMailAttachmentViewHolder(View itemView) {
        super(itemView);
        bindViews();
    }

    private void bindViews() {
        fileName = itemView.findViewById(R.id.tv_file_name);
        fileSize = itemView.findViewById(R.id.tv_file_size);
        fileIcon = itemView.findViewById(R.id.iv_file);
        downloadButton = itemView.findViewById(R.id.iv_download);
        // The progress bar, progress section and percentage views are looked up into locals only;
        // progressLayout is the one progress view kept, for hiding.
        ProgressBar progressBar = itemView.findViewById(R.id.progress_bar);
        FrameLayout progressSection = itemView.findViewById(R.id.progressSection);
        TextView downloadPercentage = itemView.findViewById(R.id.downloadPercentage);
        progressLayout = itemView.findViewById(R.id.progressLayout);
    }
}
