/*
 * A RecyclerView whose measured height is capped by a dimension read from its XML attributes; with
 * no value set, it measures like a plain RecyclerView.
 */
package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.StyleableIds;

public class MaxHeightRecyclerView extends RecyclerView{

    private float maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMaxHeight(attrs);
    }

    private void readMaxHeight(AttributeSet attrs){
        maxHeight = 0;

        if(attrs != null) {
            // Index 0 of the single-entry attribute array holds the cap. When the attribute is
            // absent, or attrs is null, the cap stays 0, which means no limit. The TypedArray is
            // recycled because instances are pooled.
            TypedArray attributeArray = getContext().getTheme().obtainStyledAttributes(attrs, StyleableIds.singleAttrIds, 0, 0);
            maxHeight = attributeArray.getDimension(0, maxHeight);
            attributeArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if(maxHeight != 0){
            // AT_MOST lets the list wrap short content but never exceed maxHeight; a parent limit
            // below the cap, or an exact parent height, is still respected.
            int heightMode = MeasureSpec.getMode(heightSpec);
            if(heightMode == MeasureSpec.UNSPECIFIED){
                heightSpec = MeasureSpec.makeMeasureSpec((int) maxHeight, MeasureSpec.AT_MOST);
            } else {
                // Example: a 300 px cap under AT_MOST 1000 becomes AT_MOST 300, while AT_MOST 200
                // stays 200. The float cap is truncated to whole pixels.
                heightSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightSpec), (int) maxHeight), heightMode);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
