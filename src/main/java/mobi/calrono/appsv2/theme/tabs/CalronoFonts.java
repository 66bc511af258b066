/*
 * Hands out the app's medium, light and bold typefaces through one lazily built instance, each
 * getter passing straight through to the FontProvider fetched on first use.
 */
package mobi.calrono.appsv2.theme.tabs;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's shared typefaces, as the search adapters name them; they come from FontProvider.
 */
public class CalronoFonts {
    private static CalronoFonts instance;
    private final FontProvider fonts;

    private CalronoFonts(FontProvider fonts) {
        this.fonts = fonts;
    }

    /**
     * Synchronized so two first calls can't build two instances; the context matters only on the
     * first call and is ignored afterwards.
     */
    public static synchronized CalronoFonts getSingletonInstance(Context context) {
        if (instance == null) {
            instance = new CalronoFonts(FontProvider.getInstance(context));
        }
        return instance;
    }

    public Typeface getMediumFont() {
        return fonts.getMediumFont();
    }

    public Typeface getLightFont() {
        return fonts.getLightFont();
    }

    public Typeface getBoldFont() {
        return fonts.getBoldFont();
    }
}
