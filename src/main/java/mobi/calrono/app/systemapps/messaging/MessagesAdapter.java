/*
 * Feeds a RecyclerView of chat messages held as JSONObjects. Each message gets one of nine
 * layouts, chosen by whether it is a top item, an image with or without text, a link card or plain
 * text, and whether its sender is the current user. Sticky date headers come from
 * DetailedConversation.dateEntries at the same position. A long press starts selection mode; later
 * taps toggle entries in selectedMessages, each change rebinds every row, and the conversation's
 * copy menu item shows only while something is selected. Image taps open a full-screen viewer over
 * the imageUrls list that addImages fills.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feedsV2.models.PostTextUrlMetaModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.BaseMessageHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {


    /**
     * Maps a message's _id to its copy line "[ name - time ]: text". onBindViewHolder highlights a
     * row when its _id is a key. Messages without an _id all use the key "" because optString
     * returns an empty string for a missing field.
     */
    HashMap<String, String> selectedMessages = new HashMap<>();
    /**
     * Only startSelection sets this to true. toggleSelection clears it once the map becomes empty.
     */
    boolean selectionMode = false;
    /**
     * Holds the first image URL of each image message, in the order addImages supplies. The
     * full-screen viewer gets the whole list plus the index of the tapped URL.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<JSONObject> messages;
    /**
     * currentItem is overwritten on every getItemViewType call. userDetails is reloaded from the
     * cache each time a holder is created.
     */
    private JSONObject currentItem = new JSONObject(), userDetails;
    private JSONObject currentUser;
    private DetailedConversation conversation;
    /**
     * The array index is the view type: onCreateViewHolder inflates layoutIds[viewType], so this
     * order must match the 0–8 cases in resolveViewType and the switch. Every layout needs a
     * selectedContainer view, because onBindViewHolder colours it for every row.
     */
    private int[] layoutIds = {
            R.layout.msgs_txt_own,
            R.layout.msgs_txt_others,
            R.layout.msgs_image_own,
            R.layout.msgs_image_others,
            R.layout.msgs_image_with_text_own,
            R.layout.msgs_image_with_text_others,
            R.layout.msgs_link_card_own,
            R.layout.msgs_link_card_others,
            R.layout.msgs_top_item
    };


    /**
     * On click listener for the items, it is used to check for selection of the items.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder is stored as this tag in onCreateViewHolder, so the shared listener can
            // find the row it was clicked from.
            BaseMessageHolder holder = (BaseMessageHolder) v.getTag(R.id.viewSection);
            int index = holder.getAdapterPosition();
            // A holder whose item was removed or is waiting for layout reports NO_POSITION (-1),
            // which would fail as a list index.
            if (index == RecyclerView.NO_POSITION) return;
            toggleSelection(index);
        }
    };

    /**
     * Updates the selection on every item click, if the selection mode is active.
     */
    private void toggleSelection(int index) {
        JSONObject item = messages.get(index);
        // Top items can never be selected, even in selection mode.
        if (item.optBoolean("isTopItem")) return;
        // Outside selection mode, taps do nothing here. Link cards and images handle their own
        // taps.
        if (!selectionMode) return;
        String id = item.optString("_id");
        // Tapping an already selected message removes it. Otherwise its copy line is built the
        // same way startSelection builds it.
        if (selectedMessages.containsKey(id)) selectedMessages.remove(id);
        else {
            String fullName = null;
            String _id = conversation.user.optString("_id");
            // If the sender matches conversation.user's _id, that user's name is used. Otherwise
            // the name comes from the cached userDetails as "first last". If userDetails is null,
            // fullName stays null and the prefix shows the text "null".
            if (item.optString("from").equals(_id))
                fullName = conversation.user.optString("name");
            else if (userDetails != null) {
                String first = userDetails.optString("firstName", "");
                String last = userDetails.optString("lastName", "");
                fullName = first + " " + last;
            }
            String at = item.optString("at");
            String msText;
            // Messages with an _id are parsed by DateUtils2. Messages without one keep `at` in
            // dd-MM-yyyy HH:mm:ss form and are reformatted by CalronoHelper into the same output
            // pattern.
            if (item.has("_id"))
                msText = DateUtils2.parseAndFormat(at, "dd MMM, hh:mm a");
            else msText = CalronoHelper.reformatDateStr(at, "dd-MM-yyyy HH:mm:ss", "dd MMM, hh:mm a");
            // Lowercasing turns both the month and the marker into lower case, so "02:30 PM"
            // becomes "02:30 pm".
            if (msText != null) msText = msText.toLowerCase();
            String prefix = "[ " + fullName + " - " + msText + " ]: ";
            String messageToAdd = "";
            JSONArray images = item.optJSONArray("images");
            // A message with a non-empty images array is copied as the image_block string instead
            // of its text, even when it also has a caption.
            if (images == null || images.length() <= 0) messageToAdd = item.optString("text");
            else messageToAdd = conversation.getString(R.string.image_block);
            messageToAdd = prefix + messageToAdd;
            selectedMessages.put(id, messageToAdd);
        }
        int itemCount = selectedMessages.size();
        // Deselecting the last message also leaves selection mode, so the next tap does nothing
        // until another long press.
        if (itemCount == 0) {
            selectionMode = false;
        }
        // A full rebind is needed because the highlight of any visible row may have changed.
        notifyDataSetChanged();
        conversation.copyMenuItem.setVisible(selectedMessages.size() != 0);
    }

    /**
     * On long item click listener that is used to trigger selection mode and select the item that is
     * long clicked.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unhandled when the view carries no holder.
            BaseMessageHolder holder = (BaseMessageHolder) v.getTag(R.id.viewSection);
            if (holder == null) return false;
            int index = holder.getAdapterPosition();
            JSONObject item = messages.get(index);
            // Top items return false, so they never start selection mode.
            if (item.optBoolean("isTopItem")) {
                return false;
            }

            startSelection(item);
            return true;
        }
    };

    /**
     * Triggers the selection mode and select the item that is long clicked.
     */
    private void startSelection(JSONObject item) {
        // Unlike toggleSelection, this always adds. A long press on an already selected message
        // puts the same entry again instead of removing it.
        selectionMode = true;
        {
            String id = item.optString("_id");
            String fullName = null;
            String _id = conversation.user.optString("_id");
            if (item.optString("from").equals(_id))
                fullName = conversation.user.optString("name");
            else if (userDetails != null) {
                String first = userDetails.optString("firstName", "");
                String last = userDetails.optString("lastName", "");
                fullName = first + " " + last;
            }
            String at = item.optString("at");
            String msText;
            if (item.has("_id"))
                msText = DateUtils2.parseAndFormat(at, "dd MMM, hh:mm a");
            else msText = CalronoHelper.reformatDateStr(at, "dd-MM-yyyy HH:mm:ss", "dd MMM, hh:mm a");
            if (msText != null) msText = msText.toLowerCase();
            String prefix = "[ " + fullName + " - " + msText + " ]: ";
            String messageToAdd = "";
            JSONArray images = item.optJSONArray("images");
            if (images == null || images.length() <= 0)
                messageToAdd = item.optString("text");
            else messageToAdd = conversation.getString(R.string.image_block);
            messageToAdd = prefix + messageToAdd;
            selectedMessages.put(id, messageToAdd);
        }
        notifyDataSetChanged();
        // The menu item is shown unconditionally because an entry was just added.
        conversation.copyMenuItem.setVisible(true);
    }

    /**
     * The adapter reads the caller's list directly. Whoever changes that list must notify the
     * adapter.
     */
    MessagesAdapter(ArrayList<JSONObject> messages, DetailedConversation conversation, JSONObject currentUser) {
        this.messages = messages;
        this.conversation = conversation;
        // imageUrls starts empty; only addImages fills it.
        imageUrls = new ArrayList<String>();
        this.currentUser = currentUser;
    }

    @Override
    public BaseMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseMessageHolder holder = null;
        View view = inflater.inflate(layoutIds[viewType], null);
        switch (viewType) {
            case 0:
            case 1:
                holder = new TextMessageHolder(view);
                break;
            case 2: // own image
                holder = new ImageOwnHolder(view);
                break;
            case 3: // other image
                holder = new ImageOthersHolder(view);
                break;
            case 4: // own image with text
                holder = new ImageWithTextOwnHolder(view);
                break;
            case 5: // other image with text
                holder = new ImageWithTextOthersHolder(view);
                break;
            case 6: // own link card
                holder = new OwnLinkCardHolder(view);
                break;
            case 7: // other link card
                holder = new OtherLinkCardHolder(view);
                break;
            case 8:
                holder = new TopItemHolder(view);
                break;
        }
        // Reloaded on every holder creation from the key "userDetails_" plus the current user's
        // accountId. toggleSelection and startSelection read it to name messages from the other
        // party.
        userDetails = CacheStore.getJsonObject(
                parent.getContext(), "userDetails_" +
                        currentUser.optString("accountId"));
        // The holder tag plus the two shared listeners make every row selectable by tap and long
        // press. Link cards and images forward their own events here.
        view.setTag(R.id.viewSection, holder);
        view.setOnClickListener(itemClickListener);
        view.setOnLongClickListener(itemLongClickListener);
        return holder;
    }

    /**
     * Returns 0–8. For example, an image from the current user with a caption gives 4, and a text
     * with URL metadata from someone else gives 7.
     */
    private int resolveViewType(JSONObject message) {
        // Side effect: textViewType reads currentItem rather than its own argument.
        currentItem = message;
        if (message.optBoolean("isTopItem"))
            return 8;
        String type = message.optString("type");
        switch (type) {
            case "image":
                return imageViewType(message);
            default:
                return textViewType(message);
        }
    }

    private int imageViewType(JSONObject message) {
        // Ownership is decided by comparing "from" with currentUser's userId. The selection code
        // names senders by comparing with conversation.user's _id instead.
        if (message.optString("from").equals(currentUser.optString("userId"))) {
            if (!message.optString("text").equals(""))
                return 4;
            else return 2;
        } else {
            if (!message.optString("text").equals(""))
                return 5;
            else return 3;
        }
    }

    private int textViewType(JSONObject message) {
        // Only non-image messages carrying URL metadata become link cards. Every other type,
        // including unknown ones, falls through to plain text.
        if (message.has(AppConstants.urlMetadataKey)) {
            if (currentItem.optString("from").equals(currentUser.optString("userId"))) {
                return 6; // own link card
            } else {
                return 7; // others link card
            }
        } else {
            if (currentItem.optString("from").equals(currentUser.optString("userId")))
                return 0;
            else return 1;
        }
    }

    @Override
    public void onBindViewHolder(BaseMessageHolder holder, int position) {

        JSONObject message = messages.get(position);
        // Content is bound first; the selection highlight is then applied on top of it.
        holder.bind(message, position);

        {
            String id = message.optString("_id");
            // Selected rows get the ownMessageWrapper colour. Other rows are reset to transparent
            // so a recycled view does not keep a stale highlight.
            if (selectedMessages.containsKey(id))
                holder.selectedContainer.setBackgroundColor(
                        ContextCompat.getColor(conversation, R.color.ownMessageWrapper));
            else holder.selectedContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this before binding, so currentItem always holds the message whose
        // type is being resolved.
        return resolveViewType(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public long getHeaderId(int position) {
        try {
            // Rows whose dateEntries share a timeInMillis get the same header id, so the
            // sticky-header library groups them under one header. A position beyond dateEntries
            // falls back to id 0.
            return DetailedConversation.dateEntries.get(position).timeInMillis;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View stickyView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.msg_conversation_sticky_header_layout, parent, false);
        return new RecyclerView.ViewHolder(stickyView) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Assumes the header layout's root is a RelativeLayout; any other root would fail this
        // cast.
        RelativeLayout root = (RelativeLayout) viewHolder.itemView;
        TextView view = root.findViewById(R.id.header_text);
        view.setTypeface(conversation.theme.themeCache.getRegularFont());
        // Uses the same dateEntries index as getHeaderId, so the label matches the header id for
        // that position.
        view.setText(DetailedConversation.dateEntries.get(position).dateLabel);
    }

    /**
     * "new" appends URLs in array order; any other type inserts each at index 0. Example: with [x]
     * already stored and a batch holding image messages a then b, a non-"new" call gives [a, x]
     * and then [b, a, x].
     */
    void addImages(String type, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject message = array.optJSONObject(i);
            if (message.optString("type").equals("image")) {
                if (type.equals("new")) {
                    // Only the first URL of each message's images array is kept, matching the
                    // single image each holder shows.
                    imageUrls.add(array.optJSONObject(i).optJSONArray("images").optString(0));
                } else {
                    imageUrls.add(0, array.optJSONObject(i).optJSONArray("images").optString(0));
                }
            }
        }
    }

    /**
     * Finds the views every row layout shares. textView may be absent, hence the null check before
     * setting its font.
     */
    public class BaseMessageHolder extends RecyclerView.ViewHolder {
        TextView textView;
        RelativeLayout selectedContainer;
        protected TextView timeStamp;

        BaseMessageHolder(View view) {
            super(view);
            selectedContainer = view.findViewById(R.id.selectedContainer);
            timeStamp = view.findViewById(R.id.time_stamp);
            textView = view.findViewById(R.id.text_msg);
            if (textView != null)
                textView.setTypeface(conversation.theme.themeCache.getRegularFont());
        }

        /**
         * Uses the same two-format rule as the selection prefix but shows only the time,
         * lowercased, for example "09:15 am".
         */
        void bindTimestamp(JSONObject message) {
            String at = message.optString("at");
            String timeText = "";
            if (message.has("_id"))
                timeText = DateUtils2.parseAndFormat(at, "hh:mm a");
            else timeText = CalronoHelper.reformatDateStr(at, "dd-MM-yyyy HH:mm:ss", "hh:mm a");

            if (timeText != null) timeText = timeText.toLowerCase();
            timeStamp.setText(timeText);
        }

        /**
         * Does nothing by default. TopItemHolder relies on this, so top items get no content or
         * timestamp from the adapter.
         */
        public void bind(JSONObject message, int position) {

        }
    }

    private class TextMessageHolder extends BaseMessageHolder {
        TextMessageHolder(View view) {
            super(view);
        }

        @Override
        public void bind(JSONObject message, int position) {
            super.bind(message, position);
            textView.setText(message.optString("text"));
            bindTimestamp(message);
        }
    }

    class LinkCardHolder extends BaseMessageHolder {
        View card;
        LinkPreviewCard fontHelper;
        LinkCardHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            fontHelper = new LinkPreviewCard(view);
            // The font is set once per holder, not on every bind.
            fontHelper.setBaseUrlFont("Proxima-Nova-Light.otf", 1);
        }

        @Override
        public void bind(JSONObject message, int position) {
            super.bind(message, position);
            bindTimestamp(message);
            final JSONObject linkData;
            // With metadata present, the card is shown, the text is fixed at 280dp wide, and the
            // metadata JSON is converted by Gson into a PostTextUrlMetaModel for LinkPreviewCard
            // to display.
            if (message.has(AppConstants.urlMetadataKey)) {
                card.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.width = CalronoHelper.dpToPx(280, itemView.getContext());
                textView.setLayoutParams(layoutParams);
                linkData = message.optJSONObject(AppConstants.urlMetadataKey);
                Gson gson = new Gson();
                String json = linkData.toString();
                PostTextUrlMetaModel urlMetaModel = gson.fromJson(
                        json, PostTextUrlMetaModel.class);
                fontHelper.bindMeta(urlMetaModel);
                // A fresh listener is set on every bind so it captures this message's linkData
                // rather than that of a previously bound message.
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionMode) {
                            // In selection mode, a tap on the card toggles selection for the whole
                            // row instead of opening the link.
                            itemClickListener.onClick(itemView);
                        }else {
                            // An empty url is ignored, so tapping the card does nothing.
                            if (!linkData.optString("url").equals("")) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(linkData.optString("url")));
                                conversation.startActivity(intent);
                            }
                        }
                    }
                });
                textView.setText(message.optString("text"));
            } else {
                card.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                // Removes the row's selection tap listener for this view until it is recreated.
                itemView.setOnClickListener(null);
                // -2 is WRAP_CONTENT. The RelativeLayout cast is tried first, and any exception
                // falls back to LinearLayout params so the text is still set.
                try {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.width = -2;
                    textView.setLayoutParams(layoutParams);
                    textView.setText(message.optString("text"));
                } catch (Exception e) {
                    e.printStackTrace();
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.width = -2;
                    textView.setLayoutParams(layoutParams);
                    textView.setText(message.optString("text"));
                }
            }
        }
    }

    class OwnLinkCardHolder extends LinkCardHolder {
        OwnLinkCardHolder(View view) {
            super(view);
            card.setBackgroundResource(R.drawable.msgs_own_link_background);
        }
    }

    class OtherLinkCardHolder extends LinkCardHolder {
        OtherLinkCardHolder(View view) {
            super(view);
            card.setBackgroundResource(R.drawable.msgs_other_link_background);
        }
    }

    /**
     * Shared by all four image layouts. Tap handling is attached only by subclasses, and only when
     * the image view is a RoundedImageView.
     */
    class ImageHolder extends BaseMessageHolder {
        ImageView imageView;
        private int imagePosition;
        JSONArray imageUrlArray;
        private ProgressBar loader;

        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens FullScreenImageDisply with all of imageUrls and the index of the first URL
                // equal to the tapped view's tag. If no URL matches, imagePosition keeps its
                // previous value, which starts at 0.
                if (!selectionMode) {
                    JSONArray jsonArray;
                    JSONArray jsonArrayWithOutData = new JSONArray();
                    jsonArrayWithOutData.put(v.getTag().toString());
                    jsonArray = new JSONArray(imageUrls);

                    imageUrlArray = jsonArray;
                    for (int i = 0; i < imageUrlArray.length(); i++) {
                        if (imageUrlArray.optString(i).equals(v.getTag().toString())) {
                            imagePosition = i;
                            break;
                        }
                    }
                    Intent intent = new Intent(conversation, FullScreenImageDisply.class);
                    intent.putExtra("images", imageUrlArray.toString());
                    intent.putExtra("position", imagePosition);
                    conversation.startActivity(intent);
                } else {
                    // In selection mode, an image tap toggles selection for its row.
                    itemClickListener.onClick(itemView);
                }
            }
        };

        View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses on the image start selection for the row and are always consumed,
                // even for rows the item listener rejects.
                itemLongClickListener.onLongClick(itemView);
                return true;
            }
        };

        ImageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgSent);
            loader = view.findViewById(R.id.imageLoader);
            imageView.setOnLongClickListener(imageLongClickListener);
        }

        @Override
        public void bind(JSONObject message, int position) {
            super.bind(message, position);
            bindTimestamp(message);
            JSONArray jsonArray = message.optJSONArray("images");
            // The tag holds the first image URL; imageClickListener reads it to find the viewer
            // position.
            imageView.setTag(jsonArray.optString(0));
            // Cleared so a recycled view does not show the previous message's image while loading.
            imageView.setImageBitmap(null);
            if (!message.optString("text").equals("")) {
                textView.setText(message.optString("text"));
            }

            imageView.setVisibility(View.VISIBLE);
            if (message.optJSONArray("images") != null && message.optJSONArray("images").length() > 0) {
                RequestCreator request = Picasso.get()
                        .load(message.optJSONArray("images").optString(0));
                // Height 400 px with width 0 lets Picasso scale the width to keep the aspect
                // ratio.
                request.resize(0, 400);
                request.into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The loader is hidden only on success; on error it stays visible.
                        loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }
    }

    class ImageOwnHolder extends ImageHolder {


        ImageOwnHolder(View view) {
            super(view);
            // Own images get the 20dp radius on every corner argument except the second.
            // Other-party images leave the first argument at 0 instead.
            if (imageView != null && (imageView instanceof RoundedImageView)) {
                ((RoundedImageView) imageView).setCornerRadius(
                        CalronoHelper.dpToPx(20, conversation),
                        0,
                        CalronoHelper.dpToPx(20, conversation),
                        CalronoHelper.dpToPx(20, conversation)
                );
                imageView.setOnClickListener(imageClickListener);
            }
        }
    }

    class ImageOthersHolder extends ImageHolder {


        ImageOthersHolder(View view) {
            super(view);
            if (imageView != null && (imageView instanceof RoundedImageView)) {
                ((RoundedImageView) imageView).setCornerRadius(
                        0,
                        CalronoHelper.dpToPx(20, conversation),
                        CalronoHelper.dpToPx(20, conversation),
                        CalronoHelper.dpToPx(20, conversation)
                );
                imageView.setOnClickListener(imageClickListener);
            }
        }
    }

    class ImageWithTextOwnHolder extends ImageHolder {
        ImageWithTextOwnHolder(View view) {
            super(view);
            // With a caption, only one corner argument is rounded so the image joins the text
            // below.
            if (imageView != null && (imageView instanceof RoundedImageView)) {
                ((RoundedImageView) imageView).setCornerRadius(
                        CalronoHelper.dpToPx(20, conversation),
                        0,
                        0, 0
                );
                imageView.setOnClickListener(imageClickListener);
            }
        }
    }

    class ImageWithTextOthersHolder extends ImageHolder {

        ImageWithTextOthersHolder(View view) {
            super(view);
            if (imageView != null && (imageView instanceof RoundedImageView)) {
                ((RoundedImageView) imageView).setCornerRadius(
                        0,
                        CalronoHelper.dpToPx(20, conversation),
                        0, 0
                );
                imageView.setOnClickListener(imageClickListener);
            }
        }
    }

    /**
     * Only styles the header text view. Its content is never set here, because bind stays the base
     * no-op.
     */
    class TopItemHolder extends BaseMessageHolder {
        TextView headerText;

        TopItemHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.on_scroll_header);
            headerText.setTypeface(conversation.theme.themeCache.getLightFont());
            headerText.setTextColor(conversation.theme.secondaryTextColor);
        }
    }
}
