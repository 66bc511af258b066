/*
 * Shows the attachments of a mail being composed in a RecyclerView; each row has a name, a type
 * icon, a size and a delete button. Rows are bound from the public attachments list. Deleting a
 * row subtracts its size from the static NewMailActivity.attachmentBytes total and removes the
 * row. addAttachment and addAttachments append items and refresh the whole list.
 */
package mobi.calrono.app.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.feeds.DocumentHelper;

public class AttachmentsAdapter extends RecyclerView.Adapter<NewMailAttachmentViewHolder> {

    /**
     * Public and mutable; any change made from outside must be followed by a notify call.
     */
    public ArrayList<Attachments> attachments = new ArrayList<>();

    AttachmentsAdapter() {
    }


    /**
     * Subtracts the size only when it is known, then removes the item by index and notifies so the
     * row animates out.
     */
    private void removeAttachment(int index) {
        Attachments attachment = attachments.get(index);
        if(attachment != null) {
            if (attachment.getFile_size() != null) {
                long fileSize = attachment.getFile_size();
                NewMailActivity.attachmentBytes -= fileSize;
            }
            attachments.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final NewMailAttachmentViewHolder holder, final int position) {
        Attachments attachment = attachments.get(position);
        holder.progressLayout.setVisibility(View.GONE);
        // The row's download button acts as a delete control here, and the progress area is
        // hidden.
        holder.downloadButton.setImageResource(R.drawable.email_delete_attachment2);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.fileName.setText(attachment.getFilename());
        holder.fileIcon.setImageResource(DocumentHelper.getFileIconResource(attachment.getFile_extension()));

        // The size text is cleared, then set only when a size is known.
        try {
            holder.fileSize.setText("");
            if (attachment.getFile_size() != null) {
                long fileSize = attachment.getFile_size();
                holder.fileSize.setText(DocumentHelper.formatFileSize(fileSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // earlier removals shift indices; NO_POSITION means the row is being detached.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    removeAttachment(currentPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if(attachments == null) {
            return 0;
        }
        return attachments.size();
    }

    @NonNull
    @Override
    public NewMailAttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.email_attachment_row, parent, false);
        return new NewMailAttachmentViewHolder(view);
    }


    public void addAttachments(ArrayList<Attachments> _attachments) {
        attachments.addAll(_attachments);
        // notifyDataSetChanged rebinds every row, not just the new ones.
        notifyDataSetChanged();
    }

    public void addAttachment(Attachments _attachment) {
        attachments.add(_attachment);
        notifyDataSetChanged();
    }
}
