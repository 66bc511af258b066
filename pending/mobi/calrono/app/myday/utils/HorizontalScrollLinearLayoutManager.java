package mobi.calrono.app.myday.utils;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class HorizontalScrollLinearLayoutManager extends LinearLayoutManager {

    protected HorizontalScrollLinearLayoutManager() {
        super(null);
    }

    /**
     * Overridden so w() always answers false, whatever the superclass would return.
     */
    @Override
    public boolean w() {
        return false;
    }
}
