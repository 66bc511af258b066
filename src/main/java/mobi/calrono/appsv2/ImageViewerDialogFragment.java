/*
 * Shows a full-screen dialog that pages sideways through a PagedList of images, one image per
 * swipe, starting at a chosen position. newInstance stores the id, type and position in the
 * fragment arguments. setImages must be called before the view is created, because onCreateView
 * hands the list to the adapter only once. onCreate builds the adapter. onCreateView then reads
 * the position, sets up a snapping horizontal RecyclerView and wires the close button.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import androidx.paging.PagedList;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.ImageModel;

public class ImageViewerDialogFragment extends DialogFragment {

    RecyclerView recyclerView;
    ImageViewerAdapter adapter;
    /**
     * Kept only in this field and not in the arguments, so a fragment the system recreates has no
     * list until setImages is called again.
     */
    private PagedList<ImageModel> images;
    private int position;

    private void readArguments() {
        Bundle bundle = getArguments();
        // With no arguments the position stays at its current value, which starts at 0.
        if (bundle != null) {
            String id = bundle.getString("_id");
            String type = bundle.getString("type");
            //current clicked image position
            position = bundle.getInt("pos", 0);
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    public static ImageViewerDialogFragment newInstance(String id, String type, int pos) {
        Bundle bundle = new Bundle();
        ImageViewerDialogFragment fragment = new ImageViewerDialogFragment();
        bundle.putString("_id", id);
        bundle.putString("type", type);
        bundle.putInt("pos", pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setImages(PagedList<ImageModel> images) {
        this.images = images;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* sets full screen */
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Created once per fragment instance, before any view exists, so onCreateView can attach
        // it directly.
        adapter = new ImageViewerAdapter(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.activity_paged_image_viewer, container);

        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler);

        readArguments();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        // Keeps up to 100 off-screen pages bound, so swiping back does not rebind recent images.
        recyclerView.setItemViewCacheSize(100);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        // Snaps every scroll to a whole item, so each swipe settles on exactly one image.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        adapter.submitList(images);
        // Comes after submitList so the list is already in the adapter; a position of 3 opens on
        // the fourth image.
        recyclerView.scrollToPosition(position);

        ImageView close = (ImageView) inflatedView.findViewById(R.id.close);
        close.setOnClickListener(v -> onCloseClicked(v));

        return inflatedView;
    }
}
