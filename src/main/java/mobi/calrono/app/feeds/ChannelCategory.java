/*
 * Shows one list of categories and passes the category the caller sent to the adapter. Tapping a
 * row returns that row's name and closes the screen. The toolbar's back action closes the screen
 * without setting a result.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.R;

/**
 * Picks a channel's category from CategoryListAdapter's fixed list. The chosen name goes back
 * under "category" with result code 1, which NewChannelActivity reads.
 */
public class ChannelCategory extends FeedBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_channel_category);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setupToolbar(getString(R.string.select_category), v -> finish());
        getContentHelper().setStyledTitle(getString(R.string.select_category));

        // A caller that sends no category gets an empty string instead, so the adapter never
        // receives null.
        String selected = getIntent().getStringExtra("category");
        final CategoryListAdapter adapter = new CategoryListAdapter(this, selected == null ? "" : selected);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // The tapped row's position is used directly as an index into adapter.categories,
            // which relies on the rows showing that array in order.
            result.putExtra("category", adapter.categories[position]);
            setResult(1, result);
            finish();
        });
    }
}
