/*
 * Feeds a message's attachments into a RecyclerView. The list is swapped in whole through
 * setAttachments. Each row is inflated from the attachment row layout and handed to an
 * AttachmentViewHolder, which keeps the activity for permissions, downloads and opening files.
 */
package mobi.calrono.app.email;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.email.models.Attachments;

/**
 * Lists the attached files of a message
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {

    ArrayList<Attachments> attachments;
    EmailListActivity activity;

    AttachmentAdapter(EmailListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bind(attachments.get(position));
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_attachment_row, parent, false);
        return new AttachmentViewHolder(view, activity);
    }

    @Override
    public int getItemCount() {
        return attachments == null ? 0 : attachments.size();
    }

    /**
     * Keeps the caller's list reference, not a copy, and redraws every row. Passing null empties
     * the list, since getItemCount then reports zero.
     */
    public void setAttachments(ArrayList<Attachments> attachmentList) {
        this.attachments = attachmentList;
        notifyDataSetChanged();
    }
}
