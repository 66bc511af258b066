/*
 * Binds search results held in a JSON array to list rows. Each row shows the author, the modified
 * date, a status (closed, draft or open), up to three matched fields with the query in bold black,
 * and a badge with the total number of matches. Per-field and total counts are worked out on the
 * first bind and written back into the JSON objects as match_count, so later binds of the same row
 * reuse them. setQuery must be called before the list is refreshed for highlighting and counting
 * to use the new text. notifyDataSetChanged also switches the host activity's empty-result layout.
 */
package mobi.calrono.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSearchAdapter extends BaseAdapter {

    /**
     * The converted modified_on text must follow this day-first, 24-hour pattern, or parsing
     * throws and the date is cleared.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    ReportSearchActivity activity;
    /**
     * Entries are changed in place while binding, because match_count values are cached on them.
     */
    public JSONArray results;
    int approvedColor, workflowPendingColor;
    String query = "";


    /**
     * Counts non-overlapping, case-insensitive matches of the query as literal text, since
     * Pattern.quote keeps regex characters literal. Example: query "ab" in "Abab ab" gives 3. An
     * empty query matches at every position, giving msg length + 1.
     */
    private int countMatches(String msg) {
        Matcher m = Pattern.compile(Pattern.quote(query.toLowerCase())).matcher(msg.toLowerCase());

        int i = 0;
        while (m.find()) {
            i++;
        }

        return i;
    }

    /**
     * Shows msg starting up to 10 characters before the first match and marks every match.
     * Example: query "fee" in "the monthly fee report" is found at index 12, so the text shown
     * starts at 2: "e monthly fee report". With no match the index is -1, the start is clamped to
     * 0, and the whole text is shown.
     */
    private void highlightMatches(TextView view, String msg) {
        int index = msg.toLowerCase().indexOf(query.toLowerCase());
        int beginIndex = index - 10;

        if (beginIndex < 0) {
            beginIndex = 0;
        }

        String outputString = msg.substring(beginIndex, msg.length());
        // The cut keeps the first match, so this branch is taken only when msg has no match at
        // all.
        if (outputString.toLowerCase().indexOf(query.toLowerCase()) == -1) {
            view.setText(outputString);
        } else {
            Spannable text = new SpannableString(outputString);

            Matcher m = Pattern.compile(Pattern.quote(query.toLowerCase())).matcher(outputString.toLowerCase());
            while (m.find()) {
                // Both spans cover exactly one match, so the rest of the text keeps the view's own
                // style.
                text.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                text.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            view.setText(text);
        }
    }

    public ReportSearchAdapter(ReportSearchActivity activity) {
        this.activity = activity;
        results = new JSONArray();

        // Colors are read once here rather than on every bind.
        approvedColor = activity.getApplicationContext().getResources().getColor(R.color.approved);
        int pendingColor = activity.getApplicationContext().getResources().getColor(R.color.pending);
        workflowPendingColor = activity.getApplicationContext().getResources().getColor(R.color.workflow_pending);

    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getCount() {
        return results.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Cached in the row view's tag so findViewById runs only when a row is first inflated.
     */
    static class ReportSearchViewHolder {

        private TextView nameView;
        private TextView dateView,leftTopLabel, leftTopFirstTxt, centerLabel, centerFirstTxt, bottomLabel, bottomFirstTxt, matchCountView;
        private View profileSection;
        private ImageView statusImage;
        private TextView statusText;

        private RelativeLayout bottomHolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportSearchViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.report_search_list, parent, false);
            holder = new ReportSearchViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.leftTopLabel = (TextView) convertView.findViewById(R.id.leftTopLbl);
            holder.leftTopFirstTxt = (TextView) convertView.findViewById(R.id.leftTop);

            holder.centerLabel = (TextView) convertView.findViewById(R.id.centerLbl);
            holder.centerFirstTxt = (TextView) convertView.findViewById(R.id.center);

            holder.bottomLabel = (TextView) convertView.findViewById(R.id.bottomLbl);
            holder.bottomFirstTxt = (TextView) convertView.findViewById(R.id.bottom);

            holder.matchCountView = (TextView) convertView.findViewById(R.id.count);
            holder.profileSection = convertView.findViewById(R.id.profilePicSection);
            holder.statusText = (TextView) convertView.findViewById(R.id.statusText);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.statusImg);
            holder.bottomHolder = (RelativeLayout) convertView.findViewById(R.id.bottomHolder);

            convertView.setTag(holder);
        } else {
            holder = (ReportSearchViewHolder) convertView.getTag();
        }

        // A result that is not a JSON object gives null here.
        JSONObject obj = results.optJSONObject(position);

        JSONArray searchMatchesArray = obj.optJSONArray("search_matches");
        try {
            // On ParseException the date text is cleared.
            Date resultdate = new Date(dateFormat.parse(DateStringConverter.convert(obj.optString("modified_on"))).getTime());
            holder.dateView.setText(DateFormatter.formatOrEmpty(resultdate));

        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateView.setText("");
        }

        if (searchMatchesArray != null) {
            // Recycled rows still hold their previous texts, so every slot is cleared and only the
            // slots with matches are refilled below.
            holder.leftTopLabel.setText("");
            holder.leftTopFirstTxt.setText("");
            holder.centerLabel.setText("");
            holder.centerFirstTxt.setText("");
            holder.bottomLabel.setText("");
            holder.bottomFirstTxt.setText("");
            // Shown again because an earlier bind of this recycled row may have hidden it.
            holder.bottomHolder.setVisibility(View.VISIBLE);
            int count = 0;

            JSONObject author = obj.optJSONObject("user");

            FeedViewUtils.bindProfilePicOnly(holder.profileSection,author);

            if (author != null) {
                holder.nameView.setText(author.optString("name"));
            } else {
                holder.nameView.setText("");
            }
            // Closed wins over everything. Otherwise a non-empty savedReports object marks a draft
            // in the pending color, and anything else is open in the approved color.
            if (obj.optString("status").equals("closed")) {
                holder.statusImage.setImageResource(R.drawable.workflow_close_vector);
                holder.statusImage.setColorFilter(workflowPendingColor);
                holder.statusText.setText(R.string.closed);
            } else {
                if (obj.optJSONObject("savedReports") != null && obj.optJSONObject("savedReports").length() > 0) {
                    holder.statusImage.setImageResource(R.drawable.circle_vector);
                    holder.statusImage.setColorFilter(workflowPendingColor);
                    holder.statusText.setText(R.string.report_status_draft);
                } else {
                    holder.statusImage.setImageResource(R.drawable.circle_vector);
                    holder.statusImage.setColorFilter(approvedColor);
                    holder.statusText.setText(R.string.report_status_open);
                }
            }
            // Only matches 0, 1 and 2 fill the top, center and bottom slots, but every match adds
            // to the count.
            for (int i = 0; i < searchMatchesArray.length(); i++) {
                switch (i) {
                    case 0:
                        holder.leftTopLabel.setText(String.format(CalronoApplication.getInstance().getString(R.string.label__colon), searchMatchesArray.optJSONObject(0).optString("lbl")));
                        highlightMatches(holder.leftTopFirstTxt, searchMatchesArray.optJSONObject(0).optString("value"));
                        break;
                    case 1:
                        holder.centerLabel.setText(String.format(CalronoApplication.getInstance().getString(R.string.label__colon), searchMatchesArray.optJSONObject(1).optString("lbl")));
                        highlightMatches(holder.centerFirstTxt, searchMatchesArray.optJSONObject(1).optString("value"));
                        break;
                    case 2:
                        holder.bottomLabel.setText(String.format(CalronoApplication.getInstance().getString(R.string.label__colon), searchMatchesArray.optJSONObject(2).optString("lbl")));
                        highlightMatches(holder.bottomFirstTxt, searchMatchesArray.optJSONObject(2).optString("value"));
                        break;
                }

                // The first bind counts the field and stores the number on the match object; later
                // binds add the stored value instead of searching again.
                if (!searchMatchesArray.optJSONObject(i).has("match_count")) {
                    int c = countMatches(searchMatchesArray.optJSONObject(i).optString("value"));
                    count = count + c;
                    CalronoHelper.putSafe(searchMatchesArray.optJSONObject(i), "match_count", c);


                    Log.v("ct", count + "");
                } else {
                    count = count + searchMatchesArray.optJSONObject(i).optInt("match_count");
                }

            }
            // A total already stored on the result replaces the sum just made. Example: fields
            // counting 2 and 1 give 3 on the first bind, which is stored and then read back on
            // each later bind.
            if (obj.has("match_count")) {
                count = obj.optInt("match_count");
            } else {
                CalronoHelper.putSafe(obj, "match_count", count);
            }
            // The badge appears only for 2 or more matches. For 0 or 1, the bottom block is also
            // hidden when no third match filled it.
            if (count <= 1) {
                holder.matchCountView.setVisibility(View.GONE);
                if (holder.bottomFirstTxt.getText().toString().equals("")) {
                    holder.bottomHolder.setVisibility(View.GONE);
                }
            } else {
                holder.matchCountView.setVisibility(View.VISIBLE);
                holder.matchCountView.setText(String.format(CalronoApplication.getInstance().getString(R.string.matches), count));
            }
        } else {
            // With no search_matches, the texts and status are cleared and the badge and bottom
            // block are hidden.
            holder.nameView.setText("");
            holder.statusImage.setImageDrawable(null);
            holder.statusText.setText("");
            holder.matchCountView.setVisibility(View.GONE);
            holder.bottomHolder.setVisibility(View.GONE);
            holder.leftTopLabel.setText("");
            holder.leftTopFirstTxt.setText("");
            holder.centerLabel.setText("");
            holder.centerFirstTxt.setText("");
            holder.bottomLabel.setText("");
            holder.bottomFirstTxt.setText("");
        }


        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // An empty result list shows the activity's empty layout and its no-results state; any
        // results hide it.
        if (results.length() == 0) {
            activity.emptyListLayout.setVisibility(View.VISIBLE);
            activity.showNoResults();
        } else {
            activity.emptyListLayout.setVisibility(View.GONE);
        }
    }
}
