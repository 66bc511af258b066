package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

/**
 * Base color set. Subclasses override initColors to change or extend it.
 */
public abstract class BaseTheme {
    public int secondaryTextColor, surfaceColor, backgroundColor, primaryTextColor, titleColor, titleBarColor, tabTextColor, cursorDrawable;
    Context context;
    /*
     * The colours of a screen's bars and text under the names the screens read them by. A theme
     * may set them in initColors; those it leaves at 0 follow its title bar and text colours.
     */
    public int statusBarColor, statusBarStyle, textColor, primaryColor, toolbarColor, toolbarStyle,
            toolbarTextColor, menuConfig, applyColor, iconColor;
    public FontProvider themeCache;
    /** The same provider, as the screens that style text through the theme name it. */
    public FontProvider fonts;
    public BaseTheme(Context context) {
        this.context = context;

        // Called from this constructor, before subclass field initializers and constructor bodies
        // run. Overrides therefore see subclass fields at their defaults (for example mode is 0).
        // They must not use themeCache, which is only set afterwards.
        initColors();
        fillBarColors();

        themeCache = fonts = FontProvider.getInstance(context);
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getSurfaceColor() {
        return surfaceColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }


    /** Fills the bar colours again from colours that a later initColors pass has set. */
    void refillBarColors() {
        statusBarColor = statusBarStyle = textColor = primaryColor = toolbarColor = toolbarStyle =
                toolbarTextColor = menuConfig = applyColor = iconColor = 0;
        fillBarColors();
    }

    private void fillBarColors() {
        if (statusBarColor == 0) statusBarColor = titleBarColor;
        if (statusBarStyle == 0) statusBarStyle = statusBarColor;
        if (textColor == 0) textColor = primaryTextColor;
        if (primaryColor == 0) primaryColor = titleBarColor;
        if (toolbarColor == 0) toolbarColor = titleBarColor;
        if (toolbarStyle == 0) toolbarStyle = toolbarColor;
        if (toolbarTextColor == 0) toolbarTextColor = titleColor;
        if (menuConfig == 0) menuConfig = toolbarTextColor;
        if (applyColor == 0) applyColor = titleBarColor;
        if (iconColor == 0) iconColor = secondaryTextColor;
    }

    /** The status bar colour, as applyStatusBarStyle takes it. */
    public int getStatusBarStyle() {
        return statusBarStyle;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void initColors() {
        backgroundColor = ContextCompat.getColor(context, R.color.pure_white);

        // Surface is white from API 23 (M) on, and greyish below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            surfaceColor = ContextCompat.getColor(context, R.color.pure_white);
        } else {
            surfaceColor = ContextCompat.getColor(context, R.color.greyish);
        }
        secondaryTextColor = ContextCompat.getColor(context, R.color.grey_text_clr);
        primaryTextColor = ContextCompat.getColor(context, R.color.black);
        titleColor = ContextCompat.getColor(context, R.color.black);
        tabTextColor = ContextCompat.getColor(context, R.color.tab_text_color);
        titleBarColor = ContextCompat.getColor(context, R.color.calrono_title);
    }

}
