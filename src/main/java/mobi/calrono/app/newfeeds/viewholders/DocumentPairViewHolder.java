/*
 * Binds a feed item that shows two attached documents side by side, each with its own name, size,
 * type icon, download progress and action button. The constructor wraps each slot's views in a
 * DocumentViewHolder binder and gives each slot its own DownloadListener. bindComments resets both
 * binders, stores the first two documents in firstDoc and secondDoc, and hands each document to
 * FeedViewHolder.bindDocument with its binder and listener. The listeners read those fields when a
 * download finishes, and a "more" label counts any documents beyond the first two.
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

public class DocumentPairViewHolder extends FeedViewHolder {
    ImageView singleTypeImage;
    ImageView singleActionBtn;
    ImageView secondTypeImage;
    ImageView secondActionBtn;
    private ProgressBar singleProgressBar;
    private SemiBoldTextView singleFileName;
    private TextView singleFileSize;
    View singleProgressSection;
    View singleDocView;
    private TextView singlePercentage;
    private final TextView moreText;
    private ProgressBar secondProgressBar;
    private SemiBoldTextView secondFileName;
    private TextView secondFileSize;
    View secondProgressSection;
    View secondDocView;
    private TextView secondPercentage;

    /**
     * Built once in the constructor; bindComments resets both binders before new documents are
     * bound into them.
     */
    DocumentViewHolder singleBinder;
    DocumentViewHolder secondBinder;

    /**
     * Set in bindComments and read by the listeners when a callback fires, so a callback updates
     * whichever document was most recently bound to this row.
     */
    DocumentModel firstDoc;
    DocumentModel secondDoc;

    DownloadListener singleListener;
    DownloadListener secondListener;

    public DocumentPairViewHolder(View contentView, Fragment fragment, FeedsAdapter feedAdapter) {
        super(contentView, fragment, feedAdapter);
        singleDocView = contentView.findViewById(R.id.singleDoc);
        secondDocView = contentView.findViewById(R.id.secondDoc);
        moreText = contentView.findViewById(R.id.tv_more);
        // Both containers reuse the same child ids, so each lookup must go through its own
        // container; searching from contentView would return the first match for both slots.
        singleFileName = singleDocView.findViewById(R.id.fileName);
        singleFileSize = singleDocView.findViewById(R.id.fileSize);
        singleProgressBar = singleDocView.findViewById(R.id.circle_progress_bar);
        singlePercentage = singleDocView.findViewById(R.id.downloadPercentage);
        singleProgressSection = singleDocView.findViewById(R.id.progressSection);
        singleActionBtn = singleDocView.findViewById(R.id.actionBtn);
        singleTypeImage = singleDocView.findViewById(R.id.fileTypeImage);

        secondFileName = secondDocView.findViewById(R.id.fileName);
        secondFileSize = secondDocView.findViewById(R.id.fileSize);
        secondProgressBar = secondDocView.findViewById(R.id.circle_progress_bar);
        secondPercentage = secondDocView.findViewById(R.id.downloadPercentage);
        secondProgressSection = secondDocView.findViewById(R.id.progressSection);
        secondActionBtn = secondDocView.findViewById(R.id.actionBtn);
        secondTypeImage = secondDocView.findViewById(R.id.fileTypeImage);

        itemView.findViewById(R.id.feedItem);
        itemView.findViewById(R.id.bottomSection);


        singleBinder = new DocumentViewHolder(singleProgressBar, singlePercentage, singleActionBtn, singleFileName, singleFileSize, singleProgressSection, singleDocView);
        secondBinder = new DocumentViewHolder(secondProgressBar, secondPercentage, secondActionBtn, secondFileName, secondFileSize, secondProgressSection, secondDocView);

        singleListener = new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress values go straight into this slot's bar and text, e.g. 42 shows "42%".
                singleProgressBar.setProgress(progress);
                singlePercentage.setText(progress + "%");
            }

            @Override
            public void onFinished(boolean success) {
                // On success the document is marked "local"; in both outcomes the whole adapter is
                // told to rebind, so the row redraws from the current status.
                if (success) {
                    firstDoc.setStatus("local");
                }
                feedAdapter.notifyDataSetChanged();
            }
        };

        secondListener = new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                secondProgressBar.setProgress(progress);
                secondPercentage.setText(progress + "%");
            }

            @Override
            public void onFinished(boolean success) {
                if (success) {
                    secondDoc.setStatus("local");
                }
                feedAdapter.notifyDataSetChanged();
            }
        };

        setClickListeners();
        contentView.setOnClickListener(createOpenFeedClickListener());
    }

    /**
     * Each hook here forwards to an inherited helper; only bindComments does document-specific
     * work.
     */
    @Override
    public void bindTags(Feeds feed) {
        bindCommentCount(feed);
    }

    @Override
    public void bindHeader(Feeds feed) {
        bindSource(feed);
    }

    @Override
    public void bindLikes(Feeds feed) {
        bindLikeState(feed);
    }

    @Override
    public void bindTime(Feeds feed) {
        bindText(feed);
    }

    @Override
    public void bindAuthor(Feeds feed) {
        bindDate(feed);
    }

    @Override
    public void bindMenu(Feeds feed) {
        onFeedBound(feed);
    }

    @Override
    public void bindContent(Feeds feed) {
        bindOwnerActions(feed);
    }

    @Override
    public void bindShare(Feeds feed) {
        bindPins(feed);
    }

    @Override
    public void bindLocation(Feeds feed) {
        bindShareVisibility(feed);
    }

    @Override
    public void bindComments(Feeds feed) {
        // Resetting comes first, so a recycled row is cleared even when the new feed has no
        // documents.
        singleBinder.reset();
        secondBinder.reset();

        List<DocumentModel> docs = feed.getDocs();
        // A non-empty list must hold at least two documents, because docs.get(1) throws for a
        // single entry.
        if (docs != null && docs.size() > 0) {
            firstDoc = docs.get(0);
            secondDoc = docs.get(1);
            FeedViewHolder.bindDocument(fragment.getActivity(), firstDoc, singleBinder, singleListener, feedAdapter);
            FeedViewHolder.bindDocument(fragment.getActivity(), secondDoc, secondBinder, secondListener, feedAdapter);
            // The extension is the text after the last dot, e.g. "report.pdf" gives "pdf"; a name
            // with no dot gives the whole name, since lastIndexOf returns -1.
            String extension = docs.get(0).getFilename().substring(docs.get(0).getFilename().lastIndexOf(".") + 1);
            String extension2 = docs.get(1).getFilename().substring(docs.get(1).getFilename().lastIndexOf(".") + 1);
            singleTypeImage.setImageResource(DocumentHelper.getFileIconResource(extension));
            secondTypeImage.setImageResource(DocumentHelper.getFileIconResource(extension2));

            if (docs.size() > 2) {
                moreText.setVisibility(View.VISIBLE);
                // The label counts documents not shown in the two slots: five documents give 3.
                moreText.setText(fragment.getString(R.string.docs_more, (docs.size() - 2)));
            } else {
                moreText.setVisibility(View.GONE);
            }
        } else {
            // With no documents only the more label changes; firstDoc and secondDoc keep their
            // previous values.
            moreText.setVisibility(View.GONE);
        }
    }
}
