/*
 * Lists the attachments chosen for upload. Image rows show a 500-pixel thumbnail from the temp
 * URI. Document rows show an icon and a tint chosen by file extension, plus a spinner while the
 * status is "downloading". The adapter works on the caller's list itself: removing a row deletes
 * the item from that list and, when it becomes empty, calls EmptyListener. updateAttachments swaps
 * in a new list, and later removals change that one.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.FileUploadItemBinding;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.util.ImageLoader;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {
    private Context context;
    private List<Attachments> attachments;
    private EmptyListener emptyListener;

    AttachmentsAdapter(Context context, List<Attachments> attachments, DisplayMetrics metrics, EmptyListener emptyListener) {
        this.attachments = attachments;
        this.context = context;
        this.emptyListener = emptyListener;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FileUploadItemBinding binding = FileUploadItemBinding.inflate(inflater);
        return new AttachmentViewHolder(binding);
    }

    /**
     * Keeps the given list itself, not a copy; removals from rows change this list.
     */
    void updateAttachments(List<Attachments> newAttachments) {
        attachments = newAttachments;
        notifyDataSetChanged();
    }

    class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FileUploadItemBinding binding;

        public AttachmentViewHolder(FileUploadItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the position from the last bind, which can be stale after a removal,
            // so the current adapter position is used instead. The full refresh after 500 ms
            // rebinds the rows once the removal animation has had time to run.
            if (v.getId() == R.id.removeImg) {
                int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                attachments.remove(index);
                notifyItemRemoved(index);
                Handler handler = new Handler();
                handler.postDelayed(AttachmentsAdapter.this::notifyDataSetChanged, 500);
                // Checked after the removal, so it fires exactly when the last item is removed.
                if (attachments.size() == 0) {
                    emptyListener.onEmpty();
                }

            }
        }

        public void bind(int position) {
            Attachments data = attachments.get(position);
            // "image" marks an image still to be uploaded; any other content type is treated as a
            // document.
            boolean isImage = data.getContentType().equals("image");
            if (isImage) {
                binding.typeIcon.setVisibility(View.GONE);
                binding.docImg.setVisibility(View.GONE);
                binding.itemImg.setVisibility(View.VISIBLE);
                // Holders are recycled, so an image row clears the padding and background a
                // document row may have left on itemImg.
                binding.itemImg.setPadding(0, 0, 0, 0);
                binding.itemImg.setBackgroundResource(0);
                ImageLoader.loadResized(data.getTempUri(), binding.itemImg, 500);
            } else {
                binding.typeIcon.setVisibility(View.VISIBLE);
                binding.docImg.setVisibility(View.VISIBLE);
                binding.itemImg.setVisibility(View.GONE);
                // Only document rows show the spinner, and only while the status is exactly
                // "downloading".
                if(data.getFileUploadStatus().equals("downloading"))
                    binding.progress.setVisibility(View.VISIBLE);
                else
                    binding.progress.setVisibility(View.GONE);
                binding.itemImg.setBackgroundResource(R.drawable.pnt_doc_bg);
                String extension = data.getFileExtension();
                binding.typeIcon.setText(extension);
                // Excel variants and CSV share the spreadsheet icon. Word and unlisted extensions
                // use the generic blue document icon.
                switch (extension) {
                    case "xls":
                    case "xlsb":
                    case "xlsm":
                    case "xlsx":
                    case "csv":
                        binding.docImg.setImageResource(R.drawable.pnt_xls_vector);
                        DrawableCompat.setTint(binding.typeIcon.getBackground(), context.getResources().getColor(R.color.pnt_xls_green));
                        break;
                    case "pdf":
                        binding.docImg.setImageResource(R.drawable.pnt_doc_pdf);
                        DrawableCompat.setTint(binding.typeIcon.getBackground(), context.getResources().getColor(R.color.pnt_pdf_red));
                        break;
                    case "ppt":
                    case "pptx":
                        binding.docImg.setImageResource(R.drawable.pnt_presentaion_vector);
                        DrawableCompat.setTint(binding.typeIcon.getBackground(), context.getResources().getColor(R.color.lightnavyBlue));
                        break;
                    default:
                        binding.docImg.setImageResource(R.drawable.pnt_doc_vector);
                        DrawableCompat.setTint(binding.typeIcon.getBackground(), context.getResources().getColor(R.color.pnt_doc_blue));
                        break;
                }

            }
            // The holder itself handles the click, so onClick can read the current adapter
            // position at click time.
            binding.removeImg.setOnClickListener(this);
        }
    }

    /**
     * Called when a removal leaves the list with no items.
     */
    interface EmptyListener {
        void onEmpty();
    }

}
