/*
 * Feeds a RecyclerView of products held in a JSONArray, giving each entry one of three row
 * layouts. An entry becomes a product row, a load-more/end marker, or an empty hidden row for a
 * product the activity's adapter already returns by _id. Product rows show stock, a price range
 * and a bundle badge, and send taps to the activity's quantity, product or detail pages. While
 * scrolling forward they slide in unless animations are suppressed.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.BaseViewHolder> {



    boolean animationEnabled = true;
    /**
     * Position of the most recently bound row; animateItem uses it to animate only rows bound
     * further down than the previous one.
     */
    int lastAnimatedPosition = 0;
    JSONArray products;
    InventoryActivity2 activity;
    /**
     * Indexed directly by the view type from getItemViewType: 0 product row, 1 loader row, 2
     * hidden row.
     */
    int[] layouts = {R.layout.inventory_products_list, R.layout.inventory_activity_loader, R.layout.field_hidden};
    int highlightColor;


    public ProductListAdapter(InventoryActivity2 activity, InventoryListFragment fragment) {
        this.activity = activity;
        int deftextcolor = Color.parseColor("#ffffff");
        int selectedBg = activity.getResources().getColor(R.color.inventory_selected_bg);
        // Only highlightColor is stored; it colours the stock text of rows with stock above zero.
        highlightColor = Color.parseColor("#4B4B87");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }


    @Override
    public int getItemCount() {
        if(this.products == null) return 0;
        return products.length();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 2 takes precedence: if the activity's adapter has a product map and returns a
        // product for this row's _id, the row is hidden whatever its type. Otherwise a type of
        // "loadOnScroll" gives the loader row and anything else a product row.
        if (activity.adapter.getProductMap() != null && activity.adapter.getProduct(products.optJSONObject(position).optString("_id")) != null) {


            return 2;

        } else {


            String type = products.optJSONObject(position).optString("type");
            if (type.equals("loadOnScroll")) return 1;
            return 0;
        }
    }

    public JSONObject getProduct(int position) {

        if (products != null) return products.optJSONObject(position);
        return null;
    }

    /**
     * Turns off entry animations, rebinds every row, then turns them back on 1000 ms later through
     * the given view's queue, so the full rebind does not replay the slide-in on rows already on
     * screen.
     */
    public void suppressAnimations(View v) {
        animationEnabled = false;
        notifyDataSetChanged();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationEnabled = true;
            }
        }, 1000);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(products.optJSONObject(position), position);

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);

        if (viewType == 0) {
            return new ProductViewHolder(view);

        } else if(viewType == 1){
            return new LoaderViewHolder(view);
        }else{
            return new EmptyViewHolder(view);
        }

    }

    public void setProducts(JSONArray products) {
        this.products = products;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject product, int position);
    }

    /**
     * clearAnimation stops any animation left on a recycled view. A row animates only while
     * enabled and when bound at a higher position than the last bind, and lastAnimatedPosition
     * changes on every bind. Example: binding 4 then 5 animates 5; binding 3 next does not;
     * binding 4 after that animates, since 4 > 3. Position 0 never animates, because the start
     * value is 0.
     */
    public void animateItem(View view, int position, AnimationSet set) {


        view.clearAnimation();
        if (animationEnabled && (position > lastAnimatedPosition)) {
            view.startAnimation(set);

        }
        lastAnimatedPosition = position;


    }



    public class ProductViewHolder extends BaseViewHolder {


        TextView nameView, skuView, stockView, priceView;
        CircularImageView iconView;
        View rootView, bundleBadge;

        public ProductViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameView = itemView.findViewById(R.id.name);
            skuView = itemView.findViewById(R.id.sku);
            priceView = itemView.findViewById(R.id.price);
            stockView = itemView.findViewById(R.id.stock);
            iconView = itemView.findViewById(R.id.icon);
            bundleBadge = itemView.findViewById(R.id.bundleIcon);

            // Decided once, when the holder is created; with an inactive activity the stock text
            // stays hidden for the life of this holder, although bind still writes it.
            if(!activity.isActive()){
                stockView.setVisibility(View.GONE);
            }

        }

        private void bindClickListener() {


            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the adapter position set in bind; it becomes the activity's
                    // pageIndex, which both getItemAt and the type check below use as an index.
                    activity.pageIndex = (int)v.getTag();

                    Bundle bundle = new Bundle();
                    JSONObject product = activity.getItemAt(activity.pageIndex);
                    bundle.putString("product",product.toString());


                    // Bundles go to the add-quantity page with the bundle JSON and action
                    // "create"; other products go to the product page with the icon as the shared
                    // view.
                    if(products.optJSONObject(activity.pageIndex).optString("type").equals("bundle")){
                        bundle.putString("bundle", products.optJSONObject(activity.pageIndex).toString());
                        bundle.putString("action","create");
                        activity.showAddQuantityPage(bundle);
                    }else {

                        loadProductImage(iconView,bundle);
                    }
                }
            });
        }


        @Override
        public void bind(final JSONObject product, int position) {

            String unit = "";
            if(product.optJSONObject("quantityUnit") != null){
                unit = product.optJSONObject("quantityUnit").optString("lbl");
            }


            nameView.setText(product.optString("name"));

            skuView.setText(product.optString("sku"));

            // A missing totalStock counts as 0 and shows the out-of-stock text in red. Above 0 it
            // shows AppUtils.formatOneDecimal of the value, a space and the unit label, in
            // highlightColor.
            double totalStock = product.optDouble("totalStock",0);

            //Showing stock and unit in the list view
            if(totalStock > 0){
                stockView.setText(AppUtils.formatOneDecimal(totalStock) + " " + unit);
                stockView.setTextColor(highlightColor);
            }else{
                stockView.setText(itemView.getContext().getString(R.string.out_of_stock));
                stockView.setTextColor(Color.RED);
            }

            activity.loadProductImage(product,iconView);
            rootView.setTag(position);
            bindClickListener();
            // Uses the same index-as-string naming that ProductDetailFragment gives its image
            // pages.
            ViewCompat.setTransitionName(iconView, String.valueOf(position));

            if (product.optString("type").equals("bundle")) {

                bundleBadge.setVisibility(View.VISIBLE);
                priceView.setText("");
                // Holders are recycled, so clearing the listener keeps a bundle row from holding
                // on to the detail-opening listener of a product bound into it earlier.
                iconView.setOnClickListener(null);
            } else {


                bundleBadge.setVisibility(View.INVISIBLE);
                priceView.setText(formatCostRange(product));

                //Open product detail
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openProductDetail(product,iconView);
                    }
                });



            }

            // Two child animations play together over 350 ms: a slide up from 50 pixels below the
            // resting place and a fade from transparent to opaque; fill-after keeps the final
            // state.
            AnimationSet animation = new AnimationSet(false);
            animation.setFillAfter(true);
            animation.setDuration(350);
            animation.setFillAfter(true);
            animation.addAnimation(new TranslateAnimation(0, 0, 50, 0));
            animation.addAnimation(new AlphaAnimation(0, 1));
            animateItem(rootView, position, animation);


        }



    }

    /**
     * optDouble without a default yields NaN for a missing key, and NaN never equals itself, so a
     * missing cost falls into the range branch. Equal costs, such as 120 and 120, give a single "₹
     * " value; different ones give "₹ min - ₹ max".
     */
    private String formatCostRange(JSONObject product) {

        double maxCost = product.optDouble("maxCost");
        double minCost = product.optDouble("minCost");

        String formatted = "";
        if (minCost == maxCost) {
            formatted = "₹ " + CalronoHelper.formatNumber(minCost);
        } else {
            formatted = "₹ " + CalronoHelper.formatNumber(minCost) + " - " + "₹ " + CalronoHelper.formatNumber(maxCost);
        }

        return formatted;


    }

    /**
     * Hands the bundle and the icon view to activity.showProductPage; no image is loaded here.
     */
    private void loadProductImage(ImageView iconView, Bundle bundle) {
        activity.showProductPage(bundle,iconView);
    }


    public class LoaderViewHolder extends BaseViewHolder {
        LinearLayout loaderSection, thatsAllSection;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            loaderSection = (LinearLayout) itemView.findViewById(R.id.loaderSection);
            thatsAllSection = (LinearLayout) itemView.findViewById(R.id.thatsAllSection);

        }


        @Override
        public void bind(JSONObject product, int position) {

            // The section shown depends on the entry's action, not its type: "loadOnScroll" shows
            // the loader, "ended" shows the end section, and anything else hides both.
            if (product.optString("action").equals("loadOnScroll")) {

                //Show the loader
                loaderSection.setVisibility(View.VISIBLE);
                thatsAllSection.setVisibility(View.GONE);
            } else if (product.optString("action").equals("ended")) {

                //Show the end section
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.VISIBLE);
            } else {
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.GONE);
            }


        }


    }
    /**
     * Binds nothing; rows of type 2 use the field_hidden layout and carry no data.
     */
    public class EmptyViewHolder extends BaseViewHolder{

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(JSONObject product, int position) {

        }
    }

}
