/*
 * Applies a FileDownloadTask result on the UI thread. It hides the progress bar, then either shows
 * the document's icon and size, registers it with the hosting NewPostActivity and makes the row
 * open it, or reports a failed add when the URI is null.
 */
package mobi.calrono.app.feeds;

import android.net.Uri;
import android.view.View;

import mobi.calrono.appsv2.NewPostActivity;

class ResultRunnable implements Runnable {
    final FileDownloadTask task;
    final Uri uri;
    ResultRunnable(FileDownloadTask task, Uri uri){
        this.task = task;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            task.progressBar.setVisibility(View.GONE);

            if (uri != null) {
                // The extension is the text after the last dot: report.v2.pdf gives pdf, and a
                // name with no dot gives the whole name, which matches none of the listed types.
                String type = task.file.getName().substring(task.file.getName().lastIndexOf(".") + 1);

                if (type != null && (
                        type.equals("pdf") ||
                                type.equals("doc") ||
                                type.equals("docx") ||
                                type.equals("xls") ||
                                type.equals("xlsx") ||
                                type.equals("txt") ||
                                type.equals("csv") ||
                                type.equals("ppt") ||
                                type.equals("pptx")
                )) {
                    task.imageView.setImageResource(DocumentHelper.getFileIconResource(type));
                    String sizeText = DocumentHelper.getFileSizeText(task.file);
                    task.sizeView.setText(sizeText);

                    // A cancelled task still gets its icon, size and open action, but it isn't
                    // added as an entry.
                    if(!task.cancelled){
                        ((NewPostActivity)task.activity).addDocumentEntry(task.rootView, uri, task.fileName, task.postKey, sizeText, type);
                    }

                    task.rootView.setOnClickListener(new OpenFileClickListener(this));
                }
            } else {
                ((NewPostActivity) task.activity).DriveFileAddingError(task.rootView);
            }
        } catch (Exception e){
            // Any exception here, such as the host not being a NewPostActivity, is printed and
            // swallowed.
            e.printStackTrace();
        }
    }
}
