package mobi.calrono.app.myday.utils;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class HorizontalScrollLinearLayoutManager extends LinearLayoutManager {

    protected HorizontalScrollLinearLayoutManager() {
        super(null);
    }

    /**
     * Overridden so canScrollVertically() always answers false, whatever the superclass would return.
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
