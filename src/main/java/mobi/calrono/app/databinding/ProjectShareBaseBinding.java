/*
 * Abstract binding for a project share layout. It keeps the cancel and more-text views, the notify
 * checkbox, the copy-users container and three included avatar bindings as final fields, and the
 * concrete subclass supplies all of them.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class ProjectShareBaseBinding extends ViewDataBinding {
    @NonNull
    public final TextView cancelButton;
    @NonNull
    public final TextView moreText;
    @NonNull
    public final CheckBox notifyUsers;
    /**
     * three, one and two are the included avatar slots, each bound as ProfileDefaultBinding.
     */
    @NonNull
    public final ProfileDefaultBinding three;
    @NonNull
    public final RelativeLayout copyUsersLayout;
    @NonNull
    public final ProfileDefaultBinding one;
    @NonNull
    public final ProfileDefaultBinding two;

    /**
     * The avatar arguments are saved under new names: profileSection goes to three, ownerSection
     * to one and memberSection to two, so callers must use the field names, not the parameter
     * names.
     */
    protected ProjectShareBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull TextView cancelButton, @NonNull CheckBox copyUsers, @NonNull TextView moreText, @NonNull CheckBox notifyUsers, @NonNull ProfileDefaultBinding profileSection, @NonNull RelativeLayout copyUsersLayout, @NonNull EditText projectName, @NonNull TextView submitButton, @NonNull ProfileDefaultBinding ownerSection, @NonNull ProfileDefaultBinding memberSection) {
        super(bindingComponent, view, localFieldCount);
        this.cancelButton = cancelButton;
        this.moreText = moreText;
        this.notifyUsers = notifyUsers;
        this.three = profileSection;
        this.copyUsersLayout = copyUsersLayout;
        this.one = ownerSection;
        this.two = memberSection;
    }
}
