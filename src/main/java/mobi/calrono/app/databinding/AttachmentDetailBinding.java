/*
 * Concrete binding for the attachment detail layout that only locates views. It declares no
 * variables, so each rebind pass just clears the dirty flag that invalidateAll set. A static map
 * pairs view ids with array slots, and the constructor hands those slots to the base class in that
 * class's parameter order.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.base.SwipeBackLayout;
import mobi.calrono.app.feeds.TouchImageView;

public class AttachmentDetailBinding extends AttachmentDetailBaseBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.swipeBack, 1);
        sViewsWithIds.put(R.id.imageGallery1, 2);
        sViewsWithIds.put(R.id.docLayout, 3);
        sViewsWithIds.put(R.id.docType, 4);
        sViewsWithIds.put(R.id.typeIcon, 5);
        sViewsWithIds.put(R.id.loader, 6);
        sViewsWithIds.put(R.id.downloadButton, 7);
        sViewsWithIds.put(R.id.tagsLbl, 8);
        sViewsWithIds.put(R.id.tagsList, 9);
    }

    @NonNull
    private final RelativeLayout rootLayout;
    private long mDirtyFlags = -1L;

    public AttachmentDetailBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // Ten slots cover the root at 0 and the ids at 1 to 9.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds));
    }

    private AttachmentDetailBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow the base parameter order, not slot order: slot 3 comes first as
        // docLayout and slot 1 sixth as swipeBack.
        super(bindingComponent, view, 0, (RelativeLayout) bindings[3], (ImageView) bindings[4], (ImageView) bindings[7], (TouchImageView) bindings[2], (ProgressBar) bindings[6], (SwipeBackLayout) bindings[1], (TextView) bindings[8], (RecyclerView) bindings[9], (TextView) bindings[5]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        // Sets flag 1 in place of the initial -1 and requests the first pass.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There are no expressions to evaluate; clearing the flag is what makes
            // hasPendingBindings return false.
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
