/*
 * Binds a feed post's first attached document into a row. The constructor looks up the file name,
 * size, progress and action views once and hands them to a single DocumentViewHolder. bindComments
 * resets that helper and passes it to FeedViewHolder.bindDocument together with a download
 * listener. Download progress comes back through onProgress to the circular bar and the percentage
 * text, and a successful finish updates the document model and notifies the adapter. Every other
 * bind override forwards to one inherited helper.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feedsV2.DocumentViewHolder;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.appsv2.DownloadListener;

/**
 * Feed row for a document post. Each bind listens to its document's download, so progress comes
 * back to this row and completion marks that document.
 */
public class DocumentHolder extends FeedViewHolder {
    private SemiBoldTextView fileNameView;
    private TextView fileSizeView;
    private ProgressBar circleProgressBar;
    private TextView downloadPercentageView;
    private View progressSectionView;
    ImageView actionButton;
    private View singleDocSection;
    ImageView fileTypeImage;
    DocumentViewHolder documentViewHolder;

    public DocumentHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);

        fileNameView = itemView.findViewById(R.id.fileName);
        fileSizeView = itemView.findViewById(R.id.fileSize);
        circleProgressBar = itemView.findViewById(R.id.circle_progress_bar);
        downloadPercentageView = itemView.findViewById(R.id.downloadPercentage);
        progressSectionView = itemView.findViewById(R.id.progressSection);
        actionButton = itemView.findViewById(R.id.actionBtn);
        singleDocSection = itemView.findViewById(R.id.singleDoc);
        View bottomSection = itemView.findViewById(R.id.bottomSection);
        fileTypeImage = itemView.findViewById(R.id.fileTypeImage);

        // Built once per row and reused on every bind, so bindComments has to reset it before each
        // new document.
        documentViewHolder = new DocumentViewHolder(circleProgressBar, downloadPercentageView, actionButton, fileNameView, fileSizeView, progressSectionView, singleDocSection);


        // The inherited click wiring runs first, and then the content area gets the open-feed
        // listener; both are set once for the life of the row, not on each bind.
        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());
    }

    /**
     * The value is used exactly as passed, for both the bar and the label, so 42 shows as "42%";
     * nothing here clamps it to a range.
     */
    public void onProgress(int progress) {
        circleProgressBar.setProgress(progress);
        downloadPercentageView.setText(progress + "%");
    }

    @Override
    public void bindMenu(Feeds feeds) {
        onFeedBound(feeds);
    }

    @Override
    public void bindShare(final Feeds data) {
        bindPins(data);
    }

    @Override
    public void bindLikes(final Feeds data) {
        bindLikeState(data);
    }

    @Override
    public void bindAuthor(final Feeds data) {
        bindDate(data);
    }


    @Override
    public void bindContent(final Feeds data) {
        bindOwnerActions(data);
    }

    @Override
    public void bindTags(final Feeds data) {
        bindCommentCount(data);
    }


    @Override
    public void bindHeader(Feeds data) {
        bindSource(data);
    }

    @Override
    public void bindComments(final Feeds data) {
        // The reset also runs when the post has no documents, so such a row stays cleared.
        documentViewHolder.reset();

        final List<DocumentModel> docs = data.getDocs();

        // Only the first document is shown. A null or empty list leaves the row in its reset
        // state.
        if (docs != null && docs.size() > 0) {
            final DocumentModel document = docs.get(0);
            // The anonymous listener captures this particular document model, so a later finish
            // marks the model the download was started for.
            FeedViewHolder.bindDocument(fragment.getActivity(), document, documentViewHolder, new DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    DocumentHolder.this.onProgress(progress);
                }

                /**
                 * Acts only on success: this bind's document is marked "local" and the whole list
                 * is redrawn. A failed download changes nothing here.
                 */
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        document.setStatus("local");
                        feedAdapter.notifyDataSetChanged();
                    }
                }
            }, feedAdapter);
            // The icon is chosen from the text after the last dot: "notes.final.pdf" gives "pdf".
            // With no dot, lastIndexOf returns -1, so the index becomes 0 and the whole name is
            // passed.
            fileTypeImage.setImageResource(DocumentHelper.getFileIconResource(docs.get(0).getFilename().substring(docs.get(0).getFilename().lastIndexOf(".") + 1)));
        }
    }

    @Override
    public void bindLocation(final Feeds data) {
        bindShareVisibility(data);
    }

    @Override
    public void bindTime(final Feeds data) {
        bindText(data);
    }
}
