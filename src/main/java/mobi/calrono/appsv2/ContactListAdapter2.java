/*
 * Shows a list of JSON contact records in a RecyclerView, one inflated contact_list row per item,
 * with a checkbox shown only in selectable mode. Each row's labels are read from the item through
 * two WorkflowFieldResolver instances driven by the config object. They are then cached back into
 * the item under "temp_pic", so later binds reuse them. Taps and long presses go to the
 * ContactListFragment passed in. Depending on the mode, a tap is handled at once, after a 300 ms
 * delay, or by toggling entries in the shared selectedItems map keyed by each item's "_id".
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.theme.DefaultTheme2;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListAdapter2 extends RecyclerView.Adapter<ContactListAdapter2.ContactViewHolder> {

    /**
     * Backing data; rows are indexed into it by adapter position, and bind writes a "temp_pic"
     * entry into each object it shows, so the caller's objects are changed in place.
     */
    ArrayList<JSONObject> items = new ArrayList<>();
    FontProvider fontProvider;
    JSONObject  config;
    /**
     * Shared with the caller and keyed by each item's "_id"; bind reads it to restore checkbox
     * state, and the singleSelection tap path adds and removes entries in place.
     */
    Map<String, JSONObject> selectedItems;
    boolean selectable;
    boolean singleSelection;
    DefaultTheme2 themeColors;
    ContactListFragment clickListener;
    /**
     * Twenty row colours shared by every adapter instance; bind picks one with position % 20, so
     * position 23 gets index 3.
     */
    public static String[] colors =  {"#4dd0e1", "#4fc3f7", "#4db6ac","#81c784","#aed581","#d4e157","#ffb74d","#ff8a65","#a1887f","#bdbdbd","#90a4ae","#e57373","#f06292","#ba68c8","#7986cb","#29b6f6","#00bcd4","#00cccb","#ff9a66","#ffd866"};
    /**
     * Set during bind to the checkbox of a selected row when singleSelection is false, so it ends
     * up holding the last such row bound.
     */
    CheckBox selectedCheckBox;
    /**
     * Both resolve the config's label entries against an item; the image entry goes through
     * dataResolver and every text label through summaryResolver.
     */
    WorkflowFieldResolver summaryResolver;
    WorkflowFieldResolver dataResolver;

    ContactListAdapter2(Context context,
                       JSONObject          config,
                       Map<String, JSONObject> selectedItems,
                       boolean             selectable,
                       boolean             singleSelection,
                       DefaultTheme2       themeColors,
                       ContactListFragment clickListener){
        fontProvider = FontProvider.getInstance(context);
        this.config = config;
        this.selectedItems = selectedItems;
        this.selectable = selectable;
        this.singleSelection = singleSelection;
        this.themeColors = themeColors;
        this.clickListener = clickListener;
        this.summaryResolver = new WorkflowFieldResolver("summary_fields");
        this.dataResolver = new WorkflowFieldResolver("data_fetch");
        // Passes the shared static array itself, not a copy, so every adapter works on the same
        // colour order.
        CalronoHelper.shuffle(colors);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactListAdapter2.ContactViewHolder holder, int position) {
        JSONObject item = items.get(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public ContactListAdapter2.ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view asks for no rows.
        return items == null? 0: items.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView topText;
        private TextView centerText;
        private TextView bottomText;
        private View profileSection;
        private View divider;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            bindViews();
            applyTypefaces();
        }

        private void bindViews() {
            this.topText = itemView.findViewById((R.id.top));
            this.centerText = itemView.findViewById(R.id.center);
            this.bottomText = itemView.findViewById(R.id.bottom);
            this.profileSection = itemView.findViewById(R.id.profileSection);
            this.checkBox = itemView.findViewById(R.id.chk);
            this.divider = itemView.findViewById(R.id.line);

            // In selectable mode the checkbox shows and no long-press handler is set; otherwise
            // the box is hidden and a long press goes to the fragment.
            if(ContactListAdapter2.this.selectable) {
                this.checkBox.setVisibility(View.VISIBLE);
            } else {
                this.checkBox.setVisibility(View.GONE);
                itemView.setOnLongClickListener((view) -> {
                    return onItemLongClick(view);
                });
            }

            // The checkbox and the row each get their own listener; onClick finds the box from the
            // tapped view with findViewById, which returns the view itself when the tap was on the
            // checkbox.
            this.checkBox.setOnClickListener(createClickListener());
            itemView.setOnClickListener(createClickListener());
        }

        /**
         * Returning true consumes the long press, so the row's click listener does not also fire
         * for it.
         */
        private boolean onItemLongClick(View view) {
            clickListener.onLongPress(view, getAdapterPosition());
            return true;
        }

        private void applyTypefaces() {
            topText.setTypeface(fontProvider.getMediumFont());
            centerText.setTypeface(fontProvider.getRegularFont());
            bottomText.setTypeface(fontProvider.getRegularFont());
            divider.setBackgroundColor(themeColors.surfaceColor2);
        }


        private View.OnClickListener createClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter2 adapter = getOuter();
                    // When singleSelection is false, the tap ticks the box and calls editItem 300
                    // ms later. The tapped item is kept and its current position is looked up when
                    // the runnable fires.
                    if(adapter.selectable) {
                        if(!adapter.singleSelection) {
                            ((CheckBox)view.findViewById(R.id.chk)).setChecked(true);
                            final int tapPosition = getAdapterPosition();
                            // A tap while the holder has NO_POSITION, such as during a layout
                            // change, leaves tapped null, so the delayed callback does nothing.
                            final JSONObject tapped = tapPosition == RecyclerView.NO_POSITION ? null : adapter.items.get(tapPosition);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int position = tapped == null ? -1 : getOuter().items.indexOf(tapped);
                                    // -1 means the item left the list during the delay, and the
                                    // edit is then dropped.
                                    if(position != -1) {
                                        getOuter().clickListener.editItem(view, position);
                                    }
                                }
                            }, 300);
                        } else {
                            // With singleSelection true the tap toggles the item's "_id" in
                            // selectedItems and mirrors the result on the box; nothing is sent to
                            // the fragment.
                            CheckBox checkBox   = view.findViewById(R.id.chk);
                            JSONObject item     = getOuter().items.get(getAdapterPosition());
                            if(selectedItems.containsKey(item.optString("_id"))) {
                                selectedItems.remove(item.optString("_id"));
                                checkBox.setChecked(false);
                            } else {
                                selectedItems.put(item.optString("_id"), item);
                                checkBox.setChecked(true);
                            }
                        }

                    }else {
                        // Non-selectable rows open for editing straight away, using the position
                        // at tap time.
                        ContactListAdapter2 adapter2 = getOuter();
                        adapter2.clickListener.editItem(view, getAdapterPosition());
                    }
                }
            };
        }

        public void bind(JSONObject item) {

            // Box state is set on every bind because holders are recycled and may still carry a
            // previous row's tick.
            if(selectedItems != null && item != null &&  selectedItems.containsKey(item.optString("_id"))) {
                this.checkBox.setChecked(true);
                if(!singleSelection) {
                    selectedCheckBox = this.checkBox;
                }
            } else{
                 this.checkBox.setChecked(false);
            }


            JSONObject imageInfo = null;
            // On an item's first bind all labels and the picture are resolved and stored under
            // "temp_pic"; later binds skip this work. The colour is fixed at that first bind, so
            // an item that later moves keeps its colour.
            if(item.has("temp_pic") == false) {
                String lefttop =  summaryResolver.getFieldValue(ContactListAdapter2.this.config.optJSONObject("leftTopLbl"), item).toString();
                String name = summaryResolver.getFieldValue(ContactListAdapter2.this.config.optJSONObject("name"), item).toString();
                String image = dataResolver.getFieldValue(ContactListAdapter2.this.config.optJSONObject("image"), item).toString();
                imageInfo = new JSONObject();
                CalronoHelper.putSafe(imageInfo, "name", name);
                CalronoHelper.putSafe(imageInfo, "leftTopLbl",lefttop);
                CalronoHelper.putSafe(imageInfo, "center", FeedViewUtils.capitalize(summaryResolver.getFieldValue(config.optJSONObject("leftMiddleLbl"), item).toString()));
                CalronoHelper.putSafe(imageInfo,"bottom", FeedViewUtils.capitalize(summaryResolver.getFieldValue(config.optJSONObject("leftBottomLbl"), item).toString()));
                // For example, a row bound at position 45 takes colors[5].
                CalronoHelper.putSafe(imageInfo, "pic_color", colors[getAdapterPosition()%20]);

                JSONArray imageParsed = null;
                // An empty or blank image value gives an empty array, so no thumbnail key is
                // written.
                if(image == null || image.trim().equals("")) {
                    imageParsed = new JSONArray();
                } else {
                    imageParsed = CalronoHelper.parseJsonArray(image);
                }

                // Only the first entry's "filepath" is used; a null parse result also leaves the
                // thumbnail out.
                if(imageParsed != null && imageParsed.length() > 0 ) {
                    CalronoHelper.putSafe(imageInfo, "profile_pic_thumbnail", imageParsed.optJSONObject(0).optString("filepath"));
                }

                CalronoHelper.putSafe(item, "temp_pic",imageInfo);
            } else {
                imageInfo = item.optJSONObject("temp_pic");
            }

            // The top label is capitalised here at display time, while center and bottom were
            // capitalised when cached.
            this.topText.setText(FeedViewUtils.capitalize(imageInfo.optString("leftTopLbl")));
            this.centerText.setText(imageInfo.optString("center"));
            this.bottomText.setText(imageInfo.optString("bottom"));
            // Passes the cached object, which also holds "name" and "pic_color" for the picture
            // area.
            FeedViewUtils.bindProfilePicOnly(this.profileSection, item.optJSONObject("temp_pic"));
        }

        /**
         * Gives the anonymous listeners and the delayed Runnable a handle to the adapter that owns
         * this holder.
         */
        final ContactListAdapter2 getOuter() {
            return ContactListAdapter2.this;
        }
    }
}
