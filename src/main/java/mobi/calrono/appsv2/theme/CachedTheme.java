/*
 * Keeps one shared theme whose colours are set by a mode number, 0 or 1, on top of the base
 * defaults. getInstance builds it once. The constructor repeats the colour pass after mode is set,
 * then refills the bar colours from the result.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class CachedTheme extends BaseTheme {
    public int cardColor, headerColor;
    public int placeholderColor;
    static CachedTheme instance;
    public int mode;
    public int accentColor;
    public int leaderboardTitleColor;
    public int borderColor;

    /**
     * The first call fixes context and mode; later calls return that same object whatever context
     * or mode they pass.
     */
    public static CachedTheme getInstance(Context context, int mode) {
        if (instance == null)
            instance = new CachedTheme(context, mode);
        return instance;
    }

    private CachedTheme(Context context, int mode) {
        // The base constructor already ran initColors before mode was assigned, so that pass saw
        // mode 0; the call below repeats it with the real mode.
        super(context);
        this.context = context;
        this.mode = mode;
        initColors();
        // The bar colours were filled from the first pass; they follow this mode's colours.
        refillBarColors();
    }

    @Override
    public void initColors() {
        // Base defaults first, then the mode's overrides; any mode other than 0 or 1 keeps only
        // the base colours.
        super.initColors();
        int red = ContextCompat.getColor(context, R.color.red);
        switch (mode) {
            case 0:
                cardColor = headerColor = ContextCompat.getColor(context, R.color.whit);
                backgroundColor = ContextCompat.getColor(context, R.color.calrono_title);
                secondaryTextColor = ContextCompat.getColor(context, R.color.whit);
                primaryTextColor = ContextCompat.getColor(context, R.color.whit);
                surfaceColor = ContextCompat.getColor(context, R.color.calrono_title);
                placeholderColor = Color.parseColor("#50ffffff");
                // After refillBarColors in mode 0, the status bar, toolbar, primary and apply
                // colours all take this title bar colour. The toolbar text stays the base title
                // colour, black, since this case leaves titleColor alone.
                titleBarColor = Color.parseColor("#1e88e5");
                borderColor = ContextCompat.getColor(context, R.color.black);
                accentColor = ContextCompat.getColor(context, R.color.solid_grey);
                leaderboardTitleColor = ContextCompat.getColor(context, R.color.leaderboard_title_dark);
                int cursorDrawable = ContextCompat.getColor(context, R.color.grey_text_clr);
                break;
            case 1:
                cardColor = ContextCompat.getColor(context, R.color.black);
                headerColor = ContextCompat.getColor(context, R.color.solid_grey);
                backgroundColor = ContextCompat.getColor(context, R.color.whit);
                primaryTextColor = ContextCompat.getColor(context, R.color.black);
                surfaceColor = ContextCompat.getColor(context, R.color.pure_white);
                placeholderColor = ContextCompat.getColor(context, R.color.light_grey2);
                borderColor = ContextCompat.getColor(context, R.color.black);
                accentColor = ContextCompat.getColor(context, R.color.solid_grey);
                leaderboardTitleColor = ContextCompat.getColor(context, R.color.leaderboard_title_dark);
                cursorDrawable = ContextCompat.getColor(context, R.color.grey_text_clr);
                titleBarColor = Color.parseColor("#20bec6");
                secondaryTextColor = Color.parseColor("#707070");
        }

    }
}
