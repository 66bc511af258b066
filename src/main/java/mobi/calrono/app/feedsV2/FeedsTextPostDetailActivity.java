/*
 * Displays the text post detail layout; it reads no extras and wires no views.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.R;

public class FeedsTextPostDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeds_text_post_detail);
    }
}
