/*
 * RecyclerView adapter that shows one image per URL and opens a full-screen viewer when an image
 * is tapped. Each bind clears the old bitmap, sets a click listener for that position and starts a
 * load through ImageLoader. The listener passes the whole URL list and the tapped position to the
 * viewer activity.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

// This is typically used when we want to display a list of images in the activity
// Typically the list of image Urls are passed to the adapter
// The image is loaded lazily in views within a recycler view
// A callback is provided to notify that the image is loaded
public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder> {
	/**
	 * May be null, in which case getItemCount reports zero rows.
	 */
	List<String> imageUrls;
	/**
	 * Used as the context for the viewer intent and as the source of the scene transition.
	 */
	FeedItemDetail activity;
	
	class ImageViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		public ImageViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView)itemView.findViewById(R.id.imageGallery1);
		}
	}
	
	public ImageGalleryAdapter(FeedItemDetail activity, List<String> imageUrls) {
		this.activity = activity;
		this.imageUrls = imageUrls;
	}

	/**
	 * The URL list is sent as a JSON array string under "images", with the index under "position".
	 * On API 21 and up the tapped view is shared under the transition name "image" + position, for
	 * example "image2" for the third image.
	 */
	private View.OnClickListener createClickListener(int position, final List<String> imageUrls) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FullScreenImageDisply.class);
				intent.putExtra("images", new JSONArray(imageUrls).toString());
				intent.putExtra("position", position);

				if(Build.VERSION.SDK_INT >= 21)
				{
					Pair<View, String> imagePair = Pair.create(v, "image" + position);
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imagePair);

					activity.startActivity(intent, options.toBundle());
				}
				else {
					activity.startActivity(intent);
				}
			}
		};
	}

	@Override
	public void onBindViewHolder(final ImageViewHolder holder, int position) {
		// Clearing first stops a recycled holder from showing the previous row's picture while the
		// new one loads.
		holder.imageView.setImageBitmap(null);
		holder.imageView.setOnClickListener(createClickListener(position, imageUrls));

		try {
			// Null or empty URLs skip the load and leave the image blank, though tapping the row
			// still opens the viewer.
			if(imageUrls.get(position) != null && !imageUrls.get(position).equals("")) {
				ImageLoader.loadFullWithCallback(imageUrls.get(position), holder.imageView, new Callback() {
					@Override
					public void onSuccess() {
						try
						{
							holder.imageView.invalidate();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Exception e) 
					{
						e.printStackTrace();
					}
				});
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemCount() {
		return imageUrls == null ? 0 : imageUrls.size(); 
	}

	@Override
	public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_detail_image, parent, false);
		return new ImageViewHolder(itemView);
	}
}
