/*
 * Shows one image full screen with zoom and lets the user drag it down to go back. onCreateView
 * wires a swipe-back container around a zoomable image. It loads the image through ImageLoader
 * along one of two paths chosen by the host activity, and it enables the image only once loading
 * succeeds. The touch and tap listeners keep the swipe edge in step with the zoom level.
 */
package mobi.calrono.app.feeds;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import mobi.calrono.app.R;
import mobi.calrono.app.base.SwipeBackLayout;
import mobi.calrono.app.util.ImageLoader;

public class FullScreenImageFragment extends Fragment {
    public TouchImageView imageView;
    ProgressBar progressBar;
    float zoomLevel;
    /**
     * The transition name is "image" plus this value, for example "image3" for 3, and must match
     * the view that the shared element animation starts from.
     */
    int index;
    String imageUrl;
    SwipeBackLayout swipeBackLayout;
    public Bitmap bitmap;
    FullScreenImageDisply host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Shared element transitions exist only from API 21, so older devices open the image
       // without the move animation.
       if(Build.VERSION.SDK_INT >= 21) {
           setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
       }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_full_screen_image, container, false);
        progressBar = view.findViewById(R.id.loader);
        swipeBackLayout = view.findViewById(R.id.swipeBack);
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);

         // The host activity must be a FullScreenImageDisply; any other activity makes this cast
         // throw.
         host =  (FullScreenImageDisply) getActivity();

        boolean isLocal = host.isLocal;

        // Selecting single image
        imageView = (TouchImageView) view.findViewById(R.id.imageGallery1);
        if(Build.VERSION.SDK_INT >= 21) {
            imageView.setTransitionName("image" + index);
        }
        // Kept disabled until a load succeeds; a failed load only hides the progress bar and
        // leaves the image disabled.
        imageView.setEnabled(false);

        com.squareup.picasso.Callback callBack = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                imageView.setEnabled(true);
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        };

        com.squareup.picasso.Target picassoTarget = new com.squareup.picasso.Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmapTo, Picasso.LoadedFrom from) {
                progressBar.setVisibility(View.GONE);
                imageView.setEnabled(true);
                imageView.setImageBitmap(bitmapTo);
                setBitmap(bitmapTo);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                progressBar.setVisibility(View.GONE);
            }
        };

        // Picasso holds targets only weakly, so storing the target in the view's tag keeps it
        // alive until the bitmap arrives.
        imageView.setTag(picassoTarget);


        // Only the target path passes the bitmap to setBitmap; the callback path leaves the bitmap
        // field unset.
        if(host.isInvoice) {
            ImageLoader.loadTarget(imageUrl, imageView, picassoTarget);
        }else {
            ImageLoader.loadDetailWithCallback(imageUrl, imageView, callBack);
        }

        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
            @Override
            public void onSwipeProgress(float fractionAnchor) {
            }

            @Override
            public void onSwipePosition(float fractionScreen, float fractionAnchor) {

            }
        });

        // Swiping back is only allowed while the image is not zoomed in
        imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onTouchChanged() {
                // Any zoom above 1.0, for example 1.5, removes the drag edge so that panning the
                // image cannot start a swipe back; at 1.0 the bottom edge returns.
                zoomLevel = imageView.getCurrentZoom();
                if(zoomLevel > 1.0f){
                    swipeBackLayout.setDragEdge(null);

                }else{
                    swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                }
            }
        });


        // Each tap callback repeats the zoom check from onTouchChanged and consumes the event by
        // returning true.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                zoomLevel = imageView.getCurrentZoom();
                if(zoomLevel > 1.0f){
                    swipeBackLayout.setDragEdge(null);

                }else{
                    swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomLevel = imageView.getCurrentZoom();
                if(zoomLevel > 1.0f){
                    swipeBackLayout.setDragEdge(null);
                }else{
                    swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);

                }
            return true;
            }


            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                zoomLevel = imageView.getCurrentZoom();
                if(zoomLevel > 1.0f){
                    swipeBackLayout.setDragEdge(null);

                }else{
                    swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);

                }
            return true;
            }
        });

        return view;
    }

    /**
     * Called from the target path with the loaded bitmap, which the public bitmap field then
     * exposes.
     */
    public void setBitmap(Bitmap bmp){
        bitmap = bmp;
    }
}
