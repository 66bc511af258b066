/*
 * Static helpers that give TabLayout tabs a custom text view and restyle those views when the
 * selection changes. setupTabs builds one view per tab name. styleTabs later updates the font and
 * colour of views already installed. A selected tab gets the theme's medium font and titleColor.
 * Other tabs get the regular font and tabTextColor, both taken from the theme's themeCache.
 */
package mobi.calrono.appsv2.theme.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.BaseTheme;

public class TabStyler {
    private static View createTabView(String title, Context context, boolean isSelected, BaseTheme theme) {
        // Inflating with a null parent drops the layout_* attributes of the XML root; TabLayout
        // applies its own layout to custom views.
        View rootView = LayoutInflater.from(context).inflate(R.layout.default_tab_text_view, null);
        TextView titleView = rootView.findViewById(R.id.tab_text_view);
        titleView.setText(title);

        // A null theme leaves the text with the layout's default font and colour.
        if (theme != null) {
            if (isSelected) {
                titleView.setTypeface(theme.themeCache.getMediumFont());
                titleView.setTextColor(theme.titleColor);
            } else {
                titleView.setTypeface(theme.themeCache.getRegularFont());
                titleView.setTextColor(theme.tabTextColor);
            }
        }

        return rootView;
    }
    

    /**
     * A selectedPagePos matching no tab, such as -1, styles every tab as unselected.
     */
    public static void styleTabs(TabLayout tabLayout, int selectedPagePos, BaseTheme theme) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                styleTab(tab, theme, i == selectedPagePos);
            }
        }
    }

    private static void styleTab(TabLayout.Tab tab, BaseTheme theme, boolean isSelected) {
        // Tabs without a custom view are skipped, so calling styleTabs before setupTabs changes
        // nothing.
        if (tab.getCustomView() != null) {
            TextView textView = tab.getCustomView().findViewById(R.id.tab_text_view);

            if (isSelected) {
                textView.setTypeface(theme.themeCache.getMediumFont());
                textView.setTextColor(theme.titleColor);
            } else {
                textView.setTypeface(theme.themeCache.getRegularFont());
                textView.setTextColor(theme.tabTextColor);
            }
        }
    }

    public static void setupTabs(TabLayout tabLayout, Context context, String[] tabNames, int selectedPagePos, BaseTheme theme) {
        // Loops over the names, not the tab count. With three names and two tabs, getTabAt(2)
        // returns null and that name is skipped. Tabs beyond the last name keep their current
        // view.
        for (int i = 0; i < tabNames.length; i++) {
            String title = tabNames[i];
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(createTabView(title, context, i == selectedPagePos, theme));
            }
        }
    }
}
