/*
 * Shows one product's details: name, SKU, an image pager, per-batch price rows and category
 * summary fields. The first time onCreateView runs, it goes through a fixed chain. bindViews fills
 * the fields, loadProduct parses the "product" argument and bindMedia builds the pager.
 * bindProduct then writes the text and starts two background tasks that append rows to batchHolder
 * and detailsHolder, after which the info block fades in. The root view is kept across view
 * recreation, so later passes only rerun bindProduct.
 */
package mobi.calrono.app.inventory;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.FieldValueConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailFragment extends Fragment {

    /**
     * Kept across onCreateView calls so that coming back to this fragment reuses the inflated
     * layout instead of building it again.
     */
    View rootView;

    ViewPager viewPager;
    /**
     * Set in bindViews; every method that reaches the activity, including onCreateOptionsMenu,
     * depends on bindViews having run first.
     */
    InventoryActivity2 activity;
    /**
     * Parsed from the "product" argument string and left null when the fragment has no arguments,
     * in which case bindProduct writes nothing and the pager is empty.
     */
    JSONObject product;
    ImageView defaultImage;
    TextView nameView,skuView,stockLabel;
    LinearLayout detailsHolder,batchHolder,infoHolder;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds back the shared-element enter transition until onViewCreated starts it again, so
        // the animation does not run against views that are not ready yet.
        postponeEnterTransition();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSharedElementEnterTransition (
                    TransitionInflater.from(getContext()).
                            inflateTransition(android.R.transition.move));
        }


        //Disable the shared element return transition
        setSharedElementReturnTransition(null);


    }

    /**
     * Restyles the shared activity toolbar for this screen: the theme's status bar and toolbar
     * colour, an empty title, and a back arrow that pops the fragment back stack instead of
     * finishing the activity. onCreateView enables the options menu and also sets activity, which
     * this method uses.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.applyStatusBarStyle(activity.inventoryTheme.statusBarStyle);
        activity.getContentHelper().setStyledTitle("");
        activity.getContentHelper().setToolbarBackgroundColor(activity.inventoryTheme.toolbarStyle);
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.left_arrow));
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.getSupportFragmentManager().popBackStack();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // First pass only, and the order matters: bindViews comes first because every later step
        // reads the views and activity it assigns, and loadProduct must precede bindMedia and
        // bindProduct because both read product.
        if(rootView == null) {


            rootView = inflater.inflate(R.layout.product_detail_fragment, container, false);
            setHasOptionsMenu(true);
            bindViews();
            loadProduct();
            bindMedia();
            bindProduct();
            initOptionalViews();
            updateStockLabel();


            //Make the entire info holder gradually visible
            infoHolder.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // updateStockLabel has just set infoHolder to GONE; 300 ms later it fades from
                    // alpha 0 to 1 over 350 ms and is marked visible.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(350);

                    infoHolder.startAnimation(alphaAnimation);

                    infoHolder.setVisibility(View.VISIBLE);
                }
            },300);


        }else{

            // Rebinding clears and refills batchHolder and detailsHolder, so rows do not pile up
            // on repeat visits.
            bindProduct();

        }



        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPostponedEnterTransition();
    }

    /**
     * Writes name and SKU, then reloads the batch rows; summary fields load only when the product
     * has a category object. optString gives an empty string for missing keys, so absent values
     * show as blank text.
     */
    private void bindProduct() {

        if (product != null) {

            nameView.setText(product.optString("name"));
            skuView.setText(product.optString("sku"));

            final JSONObject category = product.optJSONObject("category");

            loadBatches();

            if (category != null) {

                loadSummaryFields(category);

            }
        }
    }

    private void initOptionalViews() {
    }

    /**
     * Looks up the category's field list in the local database by its _id and the current account
     * id; nothing changes when the record or its fields array is missing.
     */
    private void loadSummaryFields(final JSONObject category) {
        JSONObject view = activity.appDatabase.getProductCategory(category.optString("_id"), activity.getAccountId());
        if (view != null && view.optJSONArray("fields") != null) {
            final JSONArray fields = view.optJSONArray("fields");
            detailsHolder.removeAllViews();

            new AsyncTask<Void, View, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    // Each field is resolved against the category with the "summary_fields"
                    // converter; blank results are skipped, so a field with no value produces no
                    // row.
                    FieldValueConverter converter = new FieldValueConverter("summary_fields");
                    for (int i = 0; i < fields.length(); i++) {

                        JSONObject field = fields.optJSONObject(i);
                        if (field != null) {

                            String value = converter.resolveCompositeId(field, category).toString().trim();
                            if (!value.equals("")) {

                                View item = activity.getLayoutInflater().inflate(R.layout.inventory_category_item, null, false);
                                ((TextView) item.findViewById(R.id.lbl)).setText(field.optString("lbl"));
                                ((TextView) item.findViewById(R.id.value)).setText(value);
                                item.setTag("productDetail");
                                // Rows are built in the background and handed over through
                                // publishProgress; onProgressUpdate adds each one to detailsHolder
                                // on the main thread.
                                publishProgress(item);
                            }
                        }


                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    detailsHolder.invalidate();
                }

                @Override
                protected void onProgressUpdate(View... values) {
                    super.onProgressUpdate(values);

                    detailsHolder.addView(values[0]);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    }

    /**
     * Clears batchHolder before the background work starts, then appends one row for each non-null
     * entry of the product's "batches" array as it is published.
     */
    private void loadBatches() {


        batchHolder.removeAllViews();
        new AsyncTask<Void, View, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                JSONArray batches = product.optJSONArray("batches");
                if (batches != null) {
                    for (int i = 0; i < batches.length(); i++) {

                        JSONObject batch = batches.optJSONObject(i);
                        if (batch != null) {
                            View batchView = activity.getLayoutInflater().inflate(R.layout.product_detail_batch_item,null,false);
                            TextView priceView = batchView.findViewById(R.id.price);
                            // Price text is the rupee sign and a space followed by sellingCost as
                            // a string, e.g. sellingCost 45 gives "₹ 45".
                            priceView.setText("₹ "+  batch.optString("sellingCost"));

                            //Only show stock if the activity is active
                            if(activity.isActive()){
                                TextView qtyView = batchView.findViewById(R.id.quantity);
                                // The quantity text is read from the product's stock field.
                                qtyView.setText(product.optString("stock"));
                            }

                            publishProgress(batchView);
                        }

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onProgressUpdate(View... values) {
                super.onProgressUpdate(values);
                batchHolder.addView(values[0]);
                batchHolder.invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes one ProductImageFragment per non-null media entry. Each page gets its filepath, its
     * index as both position and transition name, and the full list of file paths so a tap can
     * open the full-screen viewer at that index. A null array yields an empty list.
     */
    private List<Fragment> buildImageFragments(JSONArray mediaArray) {


        List<Fragment> fragments = new ArrayList<>();
        if (mediaArray == null) return fragments;

        JSONArray fullScreenImages = collectFilePaths(mediaArray);

        for(int i = 0; i < mediaArray.length(); i++){

            JSONObject image = mediaArray.optJSONObject(i);
            if(image != null){
                ProductImageFragment fragment = new ProductImageFragment();
                fragment.setImageUrl(image.optString("filepath"));
                fragment.setTransitionName(String.valueOf(i));
                fragment.setPosition(i);
                fragment.setImages(fullScreenImages);

                fragments.add(fragment);
            }
        }

        return fragments;
    }

    /**
     * Builds an array of filepath strings in the same order as mediaArray, so index i here matches
     * the page made for media entry i.
     */
    private JSONArray collectFilePaths(JSONArray mediaArray){

        JSONArray paths = new JSONArray();
        for(int i = 0; i < mediaArray.length(); i++){

            paths.put(mediaArray.optJSONObject(i).optString("filepath"));

        }

        return paths;

    }

    /**
     * Leaves product null when the fragment was created without arguments.
     */
    private void loadProduct() {

        Bundle args = getArguments();
        if(args != null){
            product = CalronoHelper.parseJson(args.getString("product"));
        }
    }

    private void bindViews() {
        activity = (InventoryActivity2) getActivity();
        detailsHolder = rootView.findViewById(R.id.detailsHolder);
        nameView = rootView.findViewById(R.id.name);
        skuView = rootView.findViewById(R.id.sku);
        viewPager = rootView.findViewById(R.id.viewPager);
        batchHolder = rootView.findViewById(R.id.batchItems);
        infoHolder = rootView.findViewById(R.id.infoHolder);
        defaultImage = rootView.findViewById(R.id.defaultImage);
        stockLabel = rootView.findViewById(R.id.stockLbl);
    }

    /**
     * The pager always gets an adapter, which is empty when there is no media; the placeholder
     * defaultImage shows only when the media array is missing or empty.
     */
    private void bindMedia() {
        JSONArray media = product == null ? null : product.optJSONArray("media");
        viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(),buildImageFragments(media)));

        if(media != null && media.length() > 0){
            defaultImage.setVisibility(View.GONE);
        }else{
            defaultImage.setVisibility(View.VISIBLE);
        }


    }

   private void updateStockLabel(){

       //Info holder should be hidden from start
       infoHolder.setVisibility(View.GONE);

       // The stock label follows activity.isActive(), the same check loadBatches uses for the
       // quantity text.
       if(activity.isActive()){
           stockLabel.setVisibility(View.VISIBLE);
       }else{
           stockLabel.setVisibility(View.GONE);
       }

   }

    /**
     * Serves the pre-built image fragments by index; the list is fixed when the adapter is
     * created.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragments;

        public ImagePagerAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
           return fragments.get(position);
        }

        /**
         * Returning null gives the framework no saved page state for this adapter.
         */
        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
