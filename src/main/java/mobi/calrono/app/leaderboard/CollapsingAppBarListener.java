/*
 * Turns AppBarLayout offset callbacks into two whole percentages of the total scroll range and
 * passes them to onScrollProgress, which subclasses implement.
 */
package mobi.calrono.app.leaderboard;

import com.google.android.material.appbar.AppBarLayout;

public abstract class CollapsingAppBarListener implements AppBarLayout.OnOffsetChangedListener {
    // Converts the raw offset into percentages of the total scroll range
    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The extra 200 pixels make this value run ahead of the collapse and able to exceed 100:
        // range 400 and offset -100 give 75 here and 25 for collapsingOffset, and offset 0 gives 0
        // for both.
        int totalScrollPercent = offset != 0 ? (int) (((float) Math.abs(offset) + 200) / appBarLayout.getTotalScrollRange() * 100) : 0;
        int collapsingOffset = offset != 0 ? ((int) (((float) Math.abs(offset)) / appBarLayout.getTotalScrollRange() * 100)) : 0;
        onScrollProgress(appBarLayout, collapsingOffset, totalScrollPercent);
    }

    public abstract void onScrollProgress(AppBarLayout appBarLayout, int collapsingOffset, int totalScrollPercent);

}
