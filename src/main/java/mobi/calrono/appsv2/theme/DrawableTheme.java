/*
 * Holds colours and themed drawables for two modes, 0 and 1. initColors fills the colour fields
 * for the mode, and each getter returns a drawable chosen, and sometimes tinted, by the same mode.
 * The constructor runs the colour pass twice, first from the base constructor and again once mode
 * is set, then refills the bar colours from the result.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class DrawableTheme extends BaseTheme {
    /**
     * Colours beyond the base set; only modes 0 and 1 assign them, and bodyTextColor is set only
     * in mode 1.
     */
    public int bodyTextColor, accentColor, dividerTint, borderColor, contentColor, strokeColor, highlightColor;
    public int mode;

    public DrawableTheme(Context context, int mode) {
        // mode is still 0 while the base constructor runs initColors, so every theme is first
        // coloured as mode 0. Mode 1 then overwrites those colours below, while any other mode
        // keeps them.
        super(context);
        this.context = context;
        this.mode = mode;
        initColors();
        // The bar colours were filled from the first pass; they follow this mode's colours.
        refillBarColors();
    }

    @Override
    public void initColors() {
        switch (mode) {
            case 0:
                borderColor = dividerTint = contentColor = ContextCompat.getColor(context, R.color.whit);
                accentColor = ContextCompat.getColor(context, R.color.light_blue);
                backgroundColor = strokeColor = ContextCompat.getColor(context, R.color.calrono_title);
                secondaryTextColor = ContextCompat.getColor(context, R.color.whit);
                primaryTextColor = ContextCompat.getColor(context, R.color.whit);
                surfaceColor = ContextCompat.getColor(context, R.color.calrono_title);
                highlightColor = Color.parseColor("#FF2677C2");
                int inventoryOrange = Color.parseColor("#50ffffff");
                int cursorDrawable = ContextCompat.getColor(context, R.color.black);
                int primaryTextColorX = ContextCompat.getColor(context, R.color.solid_grey);
                break;
            case 1:
                contentColor = ContextCompat.getColor(context, R.color.black);
                accentColor = ContextCompat.getColor(context, R.color.solid_grey);
                dividerTint = ContextCompat.getColor(context, R.color.greyish);
                // This local shadows the primaryTextColor field, which is set further down through
                // this.
                int primaryTextColor = ContextCompat.getColor(context, R.color.def_text_color);
                bodyTextColor = primaryTextColor;
                borderColor = ContextCompat.getColor(context, R.color.grey);
                backgroundColor = ContextCompat.getColor(context, R.color.whit);
                strokeColor = ContextCompat.getColor(context, R.color.grey);
                this.primaryTextColor= ContextCompat.getColor(context, R.color.black);
                surfaceColor = ContextCompat.getColor(context, R.color.light_grey2);
                highlightColor = Color.parseColor("#FFFFFF");
                int cursorDrawable2 = ContextCompat.getColor(context, R.color.black);
                int primaryTextColor2 = ContextCompat.getColor(context, R.color.solid_grey);
                secondaryTextColor = Color.parseColor("#707070");

        }

    }

    /**
     * Mode 0 tints the divider blue and mode 1 tints it with dividerTint; any other mode returns
     * null.
     */
    public Drawable getDividerDrawable() {
        Drawable drawable;
        switch (mode) {
            case 0:

                drawable = ContextCompat.getDrawable(context, R.drawable.dashboard_critical_list_divider);
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.blue), PorterDuff.Mode.SRC_IN);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.dashboard_critical_list_divider);
                drawable.setColorFilter(dividerTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawable = null;
        }
        return drawable;
    }

    /**
     * Picks the empty-chart image for mode 0 or 1, or null for any other mode.
     */
    public Drawable getEmptyChartDrawable() {
        Drawable drawable = null;
        switch (mode) {
            case 0:
                drawable = ContextCompat.getDrawable(context, R.drawable.blue_themed_empty_chart);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.white_themed_empty_chart);
                break;
        }
        return drawable;
    }

    /**
     * Picks the background image for mode 0 or 1, or null for any other mode.
     */
    public Drawable getBackgroundDrawable() {
        Drawable drawable = null;
        switch (mode) {
            case 0:
                drawable = ContextCompat.getDrawable(context, R.drawable.graph_background);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.white_background);
                break;
        }
        return drawable;
    }

    /**
     * status must not be null. Only the exact string active gives the active indicator; any other
     * value gives the inactive one. Mode 0 leaves both untinted, mode 1 tints active with the
     * title colour and inactive solid grey, and other modes return null.
     */
    public Drawable getPageIndicatorDrawable(String status) {
        Drawable drawable = null;
        switch (mode) {
            case 0:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.active_page_indicator_background);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.inactive_page_indicator_background);
                }
                break;
            case 1:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.active_page_indicator_background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.calrono_title), PorterDuff.Mode.SRC_IN);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.inactive_page_indicator_background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.solid_grey), PorterDuff.Mode.SRC_IN);
                }
                break;
        }
        return drawable;
    }

    /**
     * Chooses the active or inactive icon as getPageIndicatorDrawable does; mode 0 uses the blue
     * icon pair, mode 1 the white-themed pair, and other modes return null.
     */
    public Drawable getFilterIconDrawable(String status) {
        Drawable drawable = null;
        switch (mode) {
            case 0:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_filter_blue_active);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_filter_blue_inactive);
                }
                break;
            case 1:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_white_themed_filter_active);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_white_themed_filter_inactive);
                }
                break;
        }
        return drawable;
    }

    /**
     * Matches getFilterIconDrawable in mode 1; in mode 0 it returns the blue-themed icon pair
     * instead.
     */
    public Drawable getBlueFilterIconDrawable(String status) {
        Drawable drawable = null;
        switch (mode) {
            case 0:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_blue_themed_filter_active);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_blue_themed_filter_inactive);
                }
                break;
            case 1:
                if (status.equals("active")) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_white_themed_filter_active);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_white_themed_filter_inactive);
                }
                break;
        }
        return drawable;
    }


}
