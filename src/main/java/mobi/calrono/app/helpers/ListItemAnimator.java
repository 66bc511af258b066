package mobi.calrono.app.helpers;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates list rows: a changed row is redrawn in place rather than cross-faded.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
