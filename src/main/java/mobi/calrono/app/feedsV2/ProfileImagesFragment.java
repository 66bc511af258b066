/*
 * Shows a profile's images in a two-column grid. newInstance stores the id and type as arguments,
 * and onCreateView reads them to build an ImagesViewModel through ImagesViewModelFactory. Paged
 * lists from that ViewModel go into a ProfileImageAdapter. An adapter observer switches the empty
 * view according to the item count. The whole view tree is built once and reused for later
 * onCreateView calls.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class ProfileImagesFragment extends Fragment {

    View rootView;
    RecyclerView imageList;
    View emptyView;

    String feedId;
    String feedType;

    /**
     * Missing arguments leave feedId and feedType null, and those nulls then pass into
     * FeedRequestParams.
     */
    private void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            feedId = arguments.getString("_id");
            feedType = arguments.getString("type");
        }
    }

    /**
     * The "_id" and "type" keys must match the ones read in loadArguments.
     */
    public static ProfileImagesFragment newInstance(final String feedId, final String type) {
        final Bundle args = new Bundle();
        args.putString("_id", feedId);
        args.putString("type", type);
        final ProfileImagesFragment fragment = new ProfileImagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached. When the view is recreated, the same tree is returned without
        // inflating it again or registering the observers again. Inflating with a null parent
        // means the root's layout params from the container are not applied.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_images_fragment, null, false);
            emptyView = rootView.findViewById(R.id.empty);
            loadArguments();
            // ViewModelProviders keeps one ImagesViewModel per fragment. The factory's params are
            // used only when it is first created, so a retained ViewModel keeps its original id
            // and type.
            ImagesViewModel imagesViewModel = ViewModelProviders.of(this, new ImagesViewModelFactory(new FeedRequestParams(feedId, feedType))).get(ImagesViewModel.class);
            imageList = rootView.findViewById(R.id.imageList);
            // The second argument, 2, is the column count of the grid.
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            imageList.setLayoutManager(manager);
            // This tells RecyclerView that adapter changes do not resize the list itself, so it
            // can skip relayout of its own bounds.
            imageList.setHasFixedSize(true);
            imageList.setItemViewCacheSize(20);
            imageList.setDrawingCacheEnabled(true);

            final ProfileImageAdapter adapter = new ProfileImageAdapter();
            adapter.setUserId(feedId);
            imageList.setAdapter(adapter);

            // The observer is bound to the fragment's lifecycle, not the view's. Each new
            // PagedList is handed to the adapter, which diffs it in.
            imagesViewModel.images.observe(ProfileImagesFragment.this, imageModelPagedList -> {
                adapter.submitList(imageModelPagedList);
            });

            // Visibility is worked out again from the total item count after every insert or
            // removal. For example, removing the last 3 of 3 items shows the empty view. Other
            // change events leave it as it is.
            final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

            };
            adapter.registerAdapterDataObserver(observer);


        }
        return rootView;
    }
}
