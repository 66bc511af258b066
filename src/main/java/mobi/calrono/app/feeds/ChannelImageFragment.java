/*
 * Fragment that shows one drawable, set through imageResId before it is attached, in the layout's
 * image view, and keeps that id across recreation through the saved state bundle.
 */
package mobi.calrono.app.feeds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;

public class ChannelImageFragment extends Fragment {
	public int imageResId;
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout holding the channel image.
        View rootView = inflater
                .inflate(R.layout.channel_fragment, container, false);
        imageView = (ImageView)rootView.findViewById(R.id.imageGallery1);
        // After recreation the saved id wins; a bundle without the key leaves the current field
        // value.
        if (savedInstanceState != null) {
            imageResId = savedInstanceState.getInt("imageResId", imageResId);
        }
        imageView.setImageResource(imageResId);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("imageResId", imageResId);
    }
}
