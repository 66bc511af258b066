package mobi.calrono.app.myday.utils;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class VerticalScrollLinearLayoutManager extends LinearLayoutManager {
    protected VerticalScrollLinearLayoutManager() {
        super(null);
    }

    /**
     * Overridden so canScrollHorizontally() always answers false, whatever the superclass would return.
     */
    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
