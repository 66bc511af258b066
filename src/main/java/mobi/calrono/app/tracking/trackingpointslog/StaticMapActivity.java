/*
 * Builds the static-map screen: inflates the layout, sets a toolbar titled "Static Maps" as the
 * action bar, and looks up an image view and progress bar inside each of three included sections
 * with ids original, filtered and snapped. It then parses the "map" intent extra as a JSON array.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONException;

public class StaticMapActivity extends AppCompatActivity {
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_static_map);
        View orig = findViewById(R.id.original);

        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        toolbar.setTitle("Static Maps");
        setSupportActionBar(toolbar);

        // This lookup runs over the whole activity layout and returns the first imageView met in a
        // depth-first search.
        ImageView imgMap = (ImageView)findViewById(R.id.imageView);
        // Each section reuses the ids imageView and progress, so lookups start from the section's
        // root to reach that section's own child.
        final ProgressBar origProg = (ProgressBar)orig.findViewById(R.id.progress);

        View fil = findViewById(R.id.filtered);
        ImageView filMap = (ImageView)fil.findViewById(R.id.imageView);
        final ProgressBar filtProg = (ProgressBar)fil.findViewById(R.id.progress);

        View snap = findViewById(R.id.snapped);
        ImageView snapMap = (ImageView)snap.findViewById(R.id.imageView);
        final ProgressBar snapProg = (ProgressBar)snap.findViewById(R.id.progress);

        try{
            // Text that is not a valid JSON array only prints a stack trace; onCreate carries on.
            JSONArray map=new JSONArray(getIntent().getStringExtra("map"));
        }catch(JSONException jsex){
            jsex.printStackTrace();
        }

    }
}
