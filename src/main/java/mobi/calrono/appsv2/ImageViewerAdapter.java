/*
 * Shows a paged list of images. The PagedListAdapter compares ImageModel items with DIFF_CALLBACK
 * and hands them to view holders. Each holder stretches its ImageView to the screen width and
 * loads the item's URL through ImageLoader. The width is read once in the constructor and shared
 * by every holder, so it must be set before onCreateViewHolder runs. A progress view is shown at
 * each bind and hidden when a load succeeds.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.ImageModel;
import mobi.calrono.app.util.ImageLoader;

public class ImageViewerAdapter extends PagedListAdapter<ImageModel, ImageViewerAdapter.ImageViewHolder> {

	private Context context;

	/**
	 * Display width in pixels at construction time; holders read it in their own constructor, so a
	 * later change in width is not picked up by this field.
	 */
	int screenWidth;

	public ImageViewerAdapter(Context context) {
		super(DIFF_CALLBACK);

		this.context = context;

		initScreenWidth();
	}

	private void initScreenWidth() {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		int width = displayMetrics.widthPixels;

		screenWidth = width;
	}

	/**
	 * An item is identified by its image URL; it is rebound only when the URL or colour changes.
	 */
	private static DiffUtil.ItemCallback<ImageModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<ImageModel>() {

		@Override
		public boolean areItemsTheSame(ImageModel oldItem, ImageModel newItem) {
			return TextUtils.equals(oldItem.image, newItem.image);
		}

		@Override
		public boolean areContentsTheSame(ImageModel oldItem, ImageModel newItem) {
			return TextUtils.equals(oldItem.image, newItem.image)
					&& TextUtils.equals(oldItem.pic_color, newItem.pic_color);
		}

	};

	@Override
	public void onBindViewHolder(ImageViewerAdapter.ImageViewHolder holder, int position) {
		holder.bind(getItem(position));
	}

	@Override
	public ImageViewerAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Inflated without a parent, so the RecyclerView supplies the item's layout params when it
		// attaches the view.
		return new ImageViewHolder(inflater.inflate(R.layout.paged_image_viewer_adapter, null, false));
	}

	public class ImageViewHolder extends RecyclerView.ViewHolder {

		ImageView imageView;
		View progressView;

		public ImageViewHolder(View itemView) {
			super(itemView);

			imageView = itemView.findViewById(R.id.image);

			itemView.findViewById(R.id.rv);

			progressView = itemView.findViewById(R.id.progress);

			// The cast holds only while the ImageView's parent in the layout is a RelativeLayout;
			// any other parent makes construction throw ClassCastException.
			RelativeLayout.LayoutParams rvLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

			rvLayoutParams.width = screenWidth;
			
			// -1 is RelativeLayout.TRUE, so this switches centring on and keeps the full-width
			// image centred in its parent.
			rvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

			imageView.setLayoutParams(rvLayoutParams);

		}

		public void bind(ImageModel model){
			loadImage(model);
		}

		public void loadImage(ImageModel imageModel) {
			try {
				// Reset on every bind because holders are recycled, so the previous item's picture
				// and hidden progress state never show for the new item.
				progressView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(null);

				// A null or empty URL skips loading and leaves the image cleared.
				if (imageModel.image != null && !imageModel.image.equals("")) {
					ImageLoader.loadFullWithCallback(imageModel.image, imageView,
							new Callback() {
								@Override
								public void onSuccess() {
									progressView.setVisibility(View.GONE);
								}

								@Override
								public void onError(Exception e) {

								}
							});
				}

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
}
