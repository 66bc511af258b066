/*
 * Applies a BaseTheme's colors and medium font to an AppCompat Toolbar and its menu. The
 * constructor paints the bar with the theme's background color. The icon methods set a drawable on
 * the toolbar and then tint what the toolbar holds with an SRC_IN filter. The title and subtitle
 * methods set text and color, then reach the toolbar's private text views through reflection to
 * set font and size. Many public methods, such as setMenu, tintMenu and setBackIcon, only delegate
 * to another method here; methods that check for a null toolbar do nothing without one, while the
 * title and subtitle methods need a toolbar.
 */
package mobi.calrono.appsv2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.MenuItemCompat;

import java.lang.reflect.Field;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.BaseTheme;

public class ToolbarStyler {
    BaseTheme theme;
    private Toolbar toolbar;
    /**
     * Background color read from the theme once at construction; applyStyle applies it again.
     */
    int barColor;

    public ToolbarStyler(Toolbar toolbar2, BaseTheme baseTheme) {
        this.theme = baseTheme;
        this.barColor = baseTheme.getBackgroundColor();
        this.toolbar = toolbar2;
        if (toolbar2 != null) {
            toolbar2.setBackgroundColor(this.barColor);
        }
    }

    public TextView getSubtitleView() {
        TextView textView;
        try {
            // getDeclaredField looks only at the runtime class, so on a Toolbar subclass it throws
            // NoSuchFieldException and null is returned; a field that holds null is also passed
            // through as null.
            Field declaredField = this.toolbar.getClass().getDeclaredField("mSubtitleTextView");
            declaredField.setAccessible(true);
            textView = (TextView) declaredField.get(this.toolbar);
        } catch (IllegalAccessException | NoSuchFieldException ignored) {
            textView = null;
        }
        return textView;
    }

    public TextView getTitleView() {
        TextView textView;
        try {
            // Same reflective lookup as getSubtitleView, for the title view; it returns null on
            // failure.
            Field declaredField = this.toolbar.getClass().getDeclaredField("mTitleTextView");
            declaredField.setAccessible(true);
            textView = (TextView) declaredField.get(this.toolbar);
        } catch (IllegalAccessException | NoSuchFieldException ignored) {
            textView = null;
        }
        return textView;
    }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    public void tintDrawable(Drawable drawable) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its colors with the theme's
            // secondary text color; a null drawable is skipped.
            drawable.setColorFilter(this.theme.getSecondaryTextColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    public void tintDrawableWithColor(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setNavigationIcon(Drawable drawable) {
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            toolbar2.setNavigationIcon(drawable);
            // Tints what the toolbar now holds rather than the argument. A null drawable clears
            // the icon, and the null check in tintDrawable then skips the tint.
            tintDrawable(this.toolbar.getNavigationIcon());
        }
    }

    public void setNavigationIconWithColor(Drawable drawable, int color) {
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            toolbar2.setNavigationIcon(drawable);
            tintDrawableWithColor(this.toolbar.getNavigationIcon(), color);
        }
    }

    public void setNavigationClickListener(View.OnClickListener onClickListener) {
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            toolbar2.setNavigationOnClickListener(onClickListener);
        }
    }

    public void styleSearchView(MenuItem menuItem) {
        try {
            // Any failure, such as an action view that is not a SearchView or a missing child
            // view, is printed and stops the remaining steps. The cursor step comes last, so a
            // failure there leaves the colors already applied.
            ViewGroup searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(this.theme.secondaryTextColor);
            ((ImageView) searchView.findViewById(R.id.search_go_btn)).setColorFilter(this.theme.secondaryTextColor);
            EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
            editText.setTextColor(this.theme.primaryTextColor);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(this.theme.secondaryTextColor);
            ((ImageView) searchView.findViewById(R.id.search_mag_icon)).setColorFilter(this.theme.secondaryTextColor);
            // Tint the text cursor through the hidden TextView field
            Field declaredField = TextView.class.getDeclaredField("mCursorDrawableRes");
            declaredField.setAccessible(true);
            declaredField.set(editText, this.theme.cursorDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStyledSubtitle(CharSequence charSequence) {
        // Needs a non-null toolbar. The text is set before the lookup so that the reflected view,
        // if one is found, gets the font and size.
        this.toolbar.setSubtitle(charSequence);
        this.toolbar.setSubtitleTextColor(this.theme.primaryTextColor);
        TextView subtitleView = getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setTypeface(this.theme.themeCache.getMediumFont());
            // getDimension returns pixels; dividing by density gives a dp number, which
            // setTextSize(float) then treats as sp. For example, 28px at density 2.0 gives 14.
            subtitleView.setTextSize(this.toolbar.getContext().getResources().getDimension(R.dimen.default_toolbar_subtile_text_size) / this.toolbar.getContext().getResources().getDisplayMetrics().density);
        }
    }

    public void setUppercaseSubtitle(int color, String subtitle) {
        // toUpperCase() uses the default locale; a null subtitle throws here.
        this.toolbar.setSubtitle(subtitle.toUpperCase());
        // Unlike setStyledSubtitle, this uses the caller's color, not the theme's.
        this.toolbar.setSubtitleTextColor(color);
        TextView subtitleView = getSubtitleView();
        getTitleView();
        if (subtitleView != null) {
            subtitleView.setTypeface(this.theme.themeCache.getMediumFont());
            subtitleView.setTextSize(this.toolbar.getContext().getResources().getDimension(R.dimen.default_toolbar_subtile_text_size) / this.toolbar.getContext().getResources().getDisplayMetrics().density);
        }
    }

    public void setStyledTitle(CharSequence charSequence) {
        // Clears any subtitle first, so the title stands alone.
        this.toolbar.setSubtitle("");
        this.toolbar.setTitle(charSequence);
        this.toolbar.setTitleTextColor(this.theme.primaryTextColor);
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setTypeface(this.theme.themeCache.getMediumFont());
            // The size comes from the toolbar height dimension, converted from pixels by density
            // and then truncated by the int cast, so 56.75 becomes 56.
            titleView.setTextSize((int) (this.toolbar.getContext().getResources().getDimension(R.dimen.default_toolbar_height) / this.toolbar.getContext().getResources().getDisplayMetrics().density));
        }
    }

    public void setStyledTitleWithColor(CharSequence charSequence, int color) {
        this.toolbar.setSubtitle("");
        this.toolbar.setTitle(charSequence);
        this.toolbar.setTitleTextColor(color);
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setTypeface(this.theme.themeCache.getMediumFont());
            titleView.setTextSize((int) (this.toolbar.getContext().getResources().getDimension(R.dimen.default_toolbar_height) / this.toolbar.getContext().getResources().getDisplayMetrics().density));
            // Sets the color on the view as well as through the toolbar.
            titleView.setTextColor(color);
        }
    }

    public void setToolbarBackgroundColor(int color) {
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            toolbar2.setBackgroundColor(color);
        }
    }

    public void tintMenuIcons(Menu menu) {
        if (menu != null) {
            // Tints each item's icon in index order; null items and null icons are skipped.
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                if (menu.getItem(i) != null) {
                    tintDrawable(menu.getItem(i).getIcon());
                }
            }
        }
    }

    public void tintMenuIconsWithColor(Menu menu, int color) {
        if (menu != null) {
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                if (menu.getItem(i) != null) {
                    tintDrawableWithColor(menu.getItem(i).getIcon(), color);
                }
            }
        }
    }
    /**
     * setTitle and setSubtitle apply the themed styling with the theme's colors.
     */
    public void setTitle(CharSequence title) {
        setStyledTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        setStyledSubtitle(subtitle);
    }

    public void setNavigationOnClickListener(View.OnClickListener onClickListener) {
        setNavigationClickListener(onClickListener);
    }

    /**
     * setMenu, tintMenu, applyMenu, setupMenu and styleMenu all tint with the theme color and
     * differ only in name.
     */
    public void setMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    public void tintMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    public void applyMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    public void setupMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    public void styleMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    /**
     * styleMenuItem and setSearchItem both expect a menu item whose action view is a SearchView.
     */
    public void styleMenuItem(MenuItem menuItem) {
        styleSearchView(menuItem);
    }

    public void setSearchItem(MenuItem menuItem) {
        styleSearchView(menuItem);
    }

    public void setBackIcon(Drawable drawable) {
        setNavigationIcon(drawable);
    }

    public void setHomeIcon(Drawable drawable) {
        setNavigationIcon(drawable);
    }

    public void setOverflowIcon(Drawable drawable) {
        if (this.toolbar != null) {
            this.toolbar.setOverflowIcon(drawable);
            // The icon is read back from the toolbar after it is set, as setNavigationIcon does.
            tintDrawable(this.toolbar.getOverflowIcon());
        }
    }

    public void applyStyle() {
        // Restores the constructor's bar color, for example after setToolbarBackgroundColor has
        // changed it.
        setToolbarBackgroundColor(this.barColor);
    }
}
