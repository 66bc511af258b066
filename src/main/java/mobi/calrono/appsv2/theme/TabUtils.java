/*
 * Adds no logic and holds no state: each of the five methods passes its arguments unchanged to the
 * like-named static method in the theme.tabs package, and getInstance returns what that package's
 * FontProvider gives. So TabUtils.setupTabs and TabUtils.TabStyler.setupTabs do the same, as do
 * the two styleTabs. A change to how tabs look belongs in theme.tabs; a signature change here must
 * be made in both copies.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

/**
 * The tab styling of theme.tabs under the names its callers use: TabUtils.TabStyler and
 * TabUtils.FontProvider, or setupTabs and styleTabs directly.
 */
public class TabUtils {

    public static void setupTabs(TabLayout tabLayout, Context context, String[] tabNames, int selectedPagePos, BaseTheme theme) {
        mobi.calrono.appsv2.theme.tabs.TabStyler.setupTabs(tabLayout, context, tabNames, selectedPagePos, theme);
    }

    public static void styleTabs(TabLayout tabLayout, int selectedPagePos, BaseTheme theme) {
        mobi.calrono.appsv2.theme.tabs.TabStyler.styleTabs(tabLayout, selectedPagePos, theme);
    }

    /**
     * Same signatures as the outer methods, so that callers naming TabUtils.TabStyler compile
     * unchanged.
     */
    public static class TabStyler {
        public static void setupTabs(TabLayout tabLayout, Context context, String[] tabNames, int selectedPagePos, BaseTheme theme) {
            mobi.calrono.appsv2.theme.tabs.TabStyler.setupTabs(tabLayout, context, tabNames, selectedPagePos, theme);
        }

        public static void styleTabs(TabLayout tabLayout, int selectedPagePos, BaseTheme theme) {
            mobi.calrono.appsv2.theme.tabs.TabStyler.styleTabs(tabLayout, selectedPagePos, theme);
        }
    }

    public static class FontProvider {
        public static mobi.calrono.appsv2.theme.tabs.FontProvider getInstance(Context context) {
            return mobi.calrono.appsv2.theme.tabs.FontProvider.getInstance(context);
        }
    }
}
