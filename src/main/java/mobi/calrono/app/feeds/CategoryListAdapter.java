/*
 * Shows a fixed list of channel categories in a list view and bolds the row whose text equals the
 * category chosen earlier; the placeholder label counts as no choice.
 */
package mobi.calrono.app.feeds;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.R;

public class CategoryListAdapter extends BaseAdapter {

    ChannelCategory categoryActivity;
    String selectedCategory;

    /**
     * Row order and text come only from this array: getCount returns its length, 15 here, and the
     * bold test compares against these exact strings.
     */
    String[] categories = {"Architecture", "Art/Design", "Bank", "Book/Education", "Business",
            "Food and beverages", "Movie/Entertainment", "Music",
            "Places", "Photography", "Programming", "Sports", "Shopping", "Vehicles", "Others / Miscellaneous"};

    CategoryListAdapter(ChannelCategory categoryActivity, String selectedCategory) {

            this.categoryActivity = categoryActivity;

            // selectedCategory must be non-null. The placeholder is matched ignoring case, so
            // "select category" also becomes an empty string, which matches no row.
            if (!selectedCategory.equalsIgnoreCase("Select Category")) {
                this.selectedCategory = selectedCategory;
            } else {
                this.selectedCategory = "";
            }
        }

    @Override
    public int getCount() {
            return categories.length;
        }

    @Override
    public Object getItem(int position) {
            return null;
        }

    @Override
    public long getItemId(int position) {
            return 0;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = categoryActivity.getLayoutInflater().inflate(R.layout.feed_list_channel_category, null);

        }

        TextView categoryName = (TextView) convertView.findViewById(R.id.name);
        categoryName.setText(categories[position]);

        // This match is case-sensitive: "Music" bolds row 7 but "music" bolds nothing. Both
        // branches set the typeface because a recycled row may still be bold.
        if (this.selectedCategory.equals(categories[position])) {
            categoryName.setTypeface(null, Typeface.BOLD);

        } else {
            categoryName.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
        }
}
