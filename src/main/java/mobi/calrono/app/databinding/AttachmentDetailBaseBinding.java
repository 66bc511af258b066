/*
 * Abstract binding for an attachment detail layout that exposes its document panel, image viewer,
 * loader, swipe-back container, tags label and tag list as final fields. The static inflate pair
 * inflates the layout resource and casts the result to this type. The concrete subclass maps the
 * found views onto the constructor arguments.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.base.SwipeBackLayout;
import mobi.calrono.app.feeds.TouchImageView;

public abstract class AttachmentDetailBaseBinding extends ViewDataBinding {

    @NonNull
    public final RelativeLayout docLayout;
    @NonNull
    public final ImageView docImage;
    @NonNull
    public final ImageView downloadButton;
    @NonNull
    public final TouchImageView imageGallery;
    @NonNull
    public final ProgressBar loader;
    @NonNull
    public final SwipeBackLayout swipeBack;
    @NonNull
    public final TextView tagsLabel;
    @NonNull
    public final RecyclerView tagsList;
    @NonNull
    public final TextView docTypeText;

    /**
     * Each view argument is stored in the field of the same name, and localFieldCount is handed to
     * ViewDataBinding unchanged.
     */
    protected AttachmentDetailBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull RelativeLayout docLayout, @NonNull ImageView docImage, @NonNull ImageView downloadButton, @NonNull TouchImageView imageGallery, @NonNull ProgressBar loader, @NonNull SwipeBackLayout swipeBack, @NonNull TextView tagsLabel, @NonNull RecyclerView tagsList, @NonNull TextView docTypeText) {
        super(bindingComponent, view, localFieldCount);
        this.docLayout = docLayout;
        this.docImage = docImage;
        this.downloadButton = downloadButton;
        this.imageGallery = imageGallery;
        this.loader = loader;
        this.swipeBack = swipeBack;
        this.tagsLabel = tagsLabel;
        this.tagsList = tagsList;
        this.docTypeText = docTypeText;
    }

    @NonNull
    public static AttachmentDetailBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean force) {
        // The third argument is passed on as attachToRoot, together with the default binding
        // component from DataBindingUtil.
        return inflate(inflater, root, force, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AttachmentDetailBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the layout and returns its binding; the cast throws
        // ClassCastException if that binding is not of this type.
        return (AttachmentDetailBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_pntattachment_detail_item, root, attachToRoot, component);
    }
}
