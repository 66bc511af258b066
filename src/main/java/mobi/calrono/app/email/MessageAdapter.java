package mobi.calrono.app.email;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.myday.ItemChangeListener;

/**
 * The messages of one mail thread. A message shows collapsed (view type 0: sender, time and
 * snippet) or expanded (view type 1: recipients, body, attachments, reply and forward). Taps go to
 * the listener by position: insert toggles a message, remove replies to it and change forwards it.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {

    List<ThreadMessage> messages = new ArrayList<>();
    private final EmailListActivity activity;
    private final ItemChangeListener listener;

    MessageAdapter(EmailListActivity activity, ItemChangeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void setMessages(List<ThreadMessage> messages) {
        this.messages = messages == null ? new ArrayList<>() : messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.email_message_expanded : R.layout.email_message_collapsed;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return viewType == 1 ? new ExpandedHolder(view) : new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    class MessageHolder extends RecyclerView.ViewHolder {
        TextView senderView, dateView, snippetView;

        MessageHolder(View view) {
            super(view);
            senderView = view.findViewById(R.id.sender);
            dateView = view.findViewById(R.id.date);
            snippetView = view.findViewById(R.id.snippet);
            view.findViewById(R.id.header).setOnClickListener(v -> listener.onItemInserted(getAdapterPosition()));
        }

        void bind(ThreadMessage message) {
            boolean hasSenderName = message.getSender() != null && !TextUtils.isEmpty(message.getSender().getName());
            senderView.setText(hasSenderName ? message.getSender().getName() : message.getFrom_mail());
            dateView.setText(message.getDate() == null ? "" : DateFormatter.formatOrEmpty(new Date(message.getDate())));
            if (snippetView != null) {
                snippetView.setText(Html.fromHtml(message.getSnippet() == null ? "" : message.getSnippet()));
            }
        }
    }

    class ExpandedHolder extends MessageHolder {
        TextView toView, bodyView;
        AttachmentAdapter attachmentAdapter;

        ExpandedHolder(View view) {
            super(view);
            toView = view.findViewById(R.id.to);
            bodyView = view.findViewById(R.id.body);
            RecyclerView attachmentList = view.findViewById(R.id.attachments);
            attachmentList.setLayoutManager(new LinearLayoutManager(view.getContext()));
            attachmentAdapter = new AttachmentAdapter(activity);
            attachmentList.setAdapter(attachmentAdapter);
            view.findViewById(R.id.reply).setOnClickListener(v -> listener.onItemRemoved(getAdapterPosition()));
            view.findViewById(R.id.forward).setOnClickListener(v -> listener.onItemChanged(getAdapterPosition()));
        }

        @Override
        void bind(ThreadMessage message) {
            super.bind(message);
            toView.setText(message.getTo() == null ? "" : TextUtils.join(", ", message.getTo()));
            // The HTML body is shown when there is one, the plain text otherwise.
            if (message.getHtml_body() != null) {
                bodyView.setText(Html.fromHtml(message.getHtml_body()));
            } else {
                bodyView.setText(message.getText_body());
            }
            attachmentAdapter.setAttachments(message.getAttachments());
        }
    }
}
