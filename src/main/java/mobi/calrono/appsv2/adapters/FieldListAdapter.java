package mobi.calrono.appsv2.adapters;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeImageTransform;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

/**
 * Plays its three transitions together; they are added in this fixed order, each with a fresh
 * instance.
 */
public class FieldListAdapter extends TransitionSet {
    public FieldListAdapter() {
        super();
        this.setOrdering(ORDERING_TOGETHER);

        this.addTransition(new ChangeBounds());
        this.addTransition(new ChangeTransform());
        this.addTransition(new ChangeImageTransform());
    }
}
