/*
 * Backs a list of contact rows held as a JSONArray of JSON records. Each row's three labels are
 * resolved by a WorkflowFieldResolver from the widget config's leftTopLbl, leftMiddleLbl and
 * leftBottomLbl entries. Its avatar comes from a "temp_pic" object that is built once per record
 * and then cached inside the record itself. getView reuses rows through a view holder kept as the
 * view's tag. The constructor shuffles the shared static color table, so colors are assigned in a
 * different order after each adapter is created.
 */
package mobi.calrono.appsv2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListAdapter extends BaseItemAdapter {
    WorkflowActivity activity;
    JSONArray items;
    /**
     * One static array shared by every instance, shuffled by each constructor. Its 20 entries
     * match the position % 20 lookup in getView.
     */
    static String[] PIN_COLORS = {"#4dd0e1", "#4fc3f7", "#4db6ac", "#81c784", "#aed581",
            "#d4e157", "#ffb74d", "#ff8a65", "#a1887f", "#bdbdbd"
            , "#90a4ae", "#e57373", "#f06292", "#ba68c8", "#7986cb"
            , "#29b6f6", "#00bcd4", "#00cccb", "#ff9a66", "#ffd866"};

    public ContactListAdapter(WorkflowActivity fragment, JSONObject widgetConfig) {
        this.activity = fragment;
        items = new JSONArray();
        this.config = widgetConfig;
        CalronoHelper.shuffle(PIN_COLORS);
        summaryResolver = new WorkflowFieldResolver("summary_fields");
        dataFetcher = new FieldValueConverter("data_fetch");
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list.
        return items==null?0:items.length();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not identified through getItem or getItemId; getView reads the records straight
        // from items.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    private JSONObject config;

    class ContactViewHolder {
        private TextView topText;
        private TextView centerText;
        private TextView bottomText;
        private View profileSection;
    }

    WorkflowFieldResolver summaryResolver;
    FieldValueConverter dataFetcher;

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ContactViewHolder holder;
        if (itemView == null) {
            itemView = activity.getLayoutInflater().inflate(R.layout.add_contact_list, null, false);
            holder = new ContactViewHolder();
            holder.topText =  itemView.findViewById(R.id.top);
            holder.centerText = itemView.findViewById(R.id.center);
            holder.bottomText = itemView.findViewById(R.id.bottom);
            holder.profileSection = itemView.findViewById(R.id.profileSection);
            // The holder is stored as the tag so that a recycled view takes the else branch and
            // skips the findViewById lookups.
            itemView.setTag(holder);
        } else {
            holder = (ContactViewHolder) itemView.getTag();
        }

        JSONObject data = items.optJSONObject(position);
        String topText = summaryResolver.getFieldValue(config.optJSONObject("leftTopLbl"), data).toString();
        // The image value's string form is parsed as a JSON array of file entries, and only the
        // first entry's filepath is used as the thumbnail.
        String profilePic = dataFetcher.resolveCompositeId(config.optJSONObject("image"), data).toString();

        // temp_pic is built only the first time a record is shown and is written into the record,
        // so later binds keep that name and color even if the record moves. For example, a record
        // first shown at position 23 gets PIN_COLORS[3] and keeps that color.
        if (!data.has("temp_pic")) {
            JSONObject pic = new JSONObject();
            CalronoHelper.putSafe(pic, "name", topText);
            CalronoHelper.putSafe(pic, "pic_color", PIN_COLORS[position%20]);
            JSONArray profiles = CalronoHelper.parseJsonArray(profilePic);
            if (profiles != null && profiles.length() > 0) {
                CalronoHelper.putSafe(pic, "profile_pic_thumbnail", profiles.optJSONObject(0).optString("filepath"));
            }
            CalronoHelper.putSafe(data, "temp_pic", pic);
        }

        holder.topText.setText(topText);
        Object leftMiddleLbl = summaryResolver.getFieldValue(config.optJSONObject("leftMiddleLbl"), data);
        holder.centerText.setText(FeedViewUtils.capitalize(leftMiddleLbl.toString()));
        Object leftBottomLbl = summaryResolver.getFieldValue(config.optJSONObject("leftBottomLbl"), data);
        holder.bottomText.setText(FeedViewUtils.capitalize(leftBottomLbl.toString()));
        // The avatar is bound from the cached temp_pic on the record, which on later binds may
        // hold values from an earlier position.
        FeedViewUtils.bindProfilePicOnly(holder.profileSection, data.optJSONObject("temp_pic"));
        return itemView;
    }
}
