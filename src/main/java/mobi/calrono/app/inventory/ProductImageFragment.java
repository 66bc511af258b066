/*
 * A single page of the product image pager: it loads the image at imageUrl into its ImageView,
 * shows a progress bar until loading ends, and opens the full-screen viewer at its own position
 * when tapped. The setters must be called before the view is created, because onCreateView and
 * onViewCreated read the values they store.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class ProductImageFragment extends Fragment{

    View rootView;
    ImageView image;
    ProgressBar loader;
    TextView info;
    String imageUrl;
    /**
     * Stays an empty string unless setTransitionName is called; onViewCreated applies it to the
     * image.
     */
    String transitionName = "";
    /**
     * All file paths of the product's media; openFullScreen does nothing while this is null.
     */
    JSONArray images;
    int position;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared-element enter transition waits until the loader callback reports success or
        // failure.
        postponeEnterTransition();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSharedElementEnterTransition (
                    TransitionInflater.from(getContext()).
                            inflateTransition(android.R.transition.move));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


            rootView = inflater.inflate(R.layout.product_image_fragment,null,false);
            image = rootView.findViewById(R.id.image);
            loader = rootView.findViewById(R.id.loader);
            info = rootView.findViewById(R.id.info);
            loader.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);

            // The loader stays visible until the image either loads or fails. On failure the
            // empty_product placeholder replaces the image. Either way the enter transition
            // postponed in onCreate starts then.
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    loader.setVisibility(View.GONE);
                    startPostponedEnterTransition();
                }

                @Override
                public void onError(Exception e) {
                    image.setImageResource(R.drawable.empty_product);
                    loader.setVisibility(View.GONE);
                    startPostponedEnterTransition();
                }
            };

            ImageLoader.loadImage(imageUrl,image,callback);

            //Open the image in full screen
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the index given through setPosition, so the viewer opens at this page's
                // place in the images array.
                openFullScreen(position);
            }
        });

            return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image.setTransitionName(transitionName);
        }
    }

    /**
     * Passes the whole path array as a JSON string under "images" and the index under "position"
     * to FullScreenImageDisply.
     */
    public void openFullScreen(int position){
        if(images != null){

            Intent intent = new Intent(getActivity(), FullScreenImageDisply.class);
            intent.putExtra("images",images.toString());
            intent.putExtra("position",position);
            startActivity(intent);
        }
    }

    public void setImages(JSONArray images) {
        this.images = images;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The value becomes the ImageView's transition name; ProductDetailFragment passes the page
     * index as a string, for example "2" for the third page.
     */
    public void setTransitionName(String position) {
        this.transitionName = position;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


}
