/*
 * Shows UserItem objects as rows with name, designations and profile picture, and reports a tapped
 * row's item to a TagClickListener. The list is held by reference and is public, so callers change
 * it and then call refresh, which redraws the rows and tells an optional ItemCountListener the new
 * count.
 */
package mobi.calrono.app.feeds.tagview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.UserItem;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
	
	private TagClickListener tagClickListener;
	/**
	 * The same list object the caller passed in; null is allowed and counts as zero rows.
	 */
	public ArrayList<UserItem> items;
	/**
	 * Optional; refresh skips it when null.
	 */
	public ItemCountListener itemCountListener;
	
	public TagAdapter(ArrayList<UserItem> items,
					  TagClickListener tagClickListener) {
		this.items = items;
		this.tagClickListener = tagClickListener;
	}
	
	/**
	 * Must be called after changing items; it redraws every row, then reports the count, for
	 * example 0 for a null list.
	 */
	public void refresh() {
		super.notifyDataSetChanged();
		
		if (itemCountListener != null) {
			itemCountListener.onItemCountChanged(getItemCount());
		}
	}
	
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public void onBindViewHolder(final TagViewHolder holder, int position) {
		
		holder.nameView.setText(items.get(holder.getAdapterPosition())
				.getName());
		holder.detailView.setText(items.get(holder.getAdapterPosition())
				.getDesignations());
		
		// Only the profile picture is bound, from the item's JSON.
		FeedViewUtils.bindProfilePicOnly(holder.itemView, items.get(holder.getAdapterPosition()).getJson());
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is looked up at click time because the row may have moved since
				// binding; NO_POSITION means it was removed or is pending layout, so the click is
				// ignored.
				int pos = holder.getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				tagClickListener.onTagClicked(items.get(pos));
			}
		}); 
		
	}
	
	@Override
	public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		return new TagAdapter.TagViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.tagging_tag_item, parent, false));
	}
	
	public interface ItemCountListener {
		public void onItemCountChanged(int count);
	}
	
	
	/**
	 * Caches the name and detail text views so binding skips the view lookups.
	 */
	class TagViewHolder extends RecyclerView.ViewHolder {
		TextView nameView, detailView;
		public TagViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.leftTopLbl);
			detailView = (TextView) itemView.findViewById(R.id.leftBottom1LblVal);
			itemView.findViewById(R.id.profilePicSection);
		}
	}
}
