package mobi.calrono.appsv2.theme.tabs;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider {
    private Typeface mediumFont;
    private Typeface regularFont;
    /**
     * Returns one process-wide instance that loads Roboto typefaces from assets once and hands
     * them out either by weight or by screen role. The role getters each map to the medium,
     * regular or light face.
     */
    private Typeface lightFont;
    private Typeface boldFont;
    private static FontProvider instance;

    private FontProvider(Context context) {
        loadFonts(context);
    }

    public static FontProvider getInstance(Context appContext) {
        // The null check runs under the class lock, so two threads racing on the first call still
        // create only one instance. The context is used only on that first call and is not stored.
        synchronized (FontProvider.class) {
            if (instance == null) {
                instance = new FontProvider(appContext);
            }
        }
        return instance;
    }

    private void loadFonts(Context context) {
        // createFromAsset throws a RuntimeException if an asset is missing. The constructor then
        // fails, instance stays null, and the next getInstance call tries again.
        lightFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        // Loaded but not kept
        Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        regularFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        mediumFont =  Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
    }

    public Typeface getBoldFont() {
        return boldFont;
    }

    public Typeface getLightFont() {
        return lightFont;
    }

    public Typeface getRegularFont() {
        return regularFont;
    }

    public Typeface getMediumFont() {
        return mediumFont;
    }

    /* The typefaces under the roles the screens ask for them by. */

    public Typeface getTitleTypeface() {
        // Titles and accents use the medium weight; most other roles use the regular weight.
        return mediumFont;
    }

    public Typeface getAccentTypeface() {
        return mediumFont;
    }

    public Typeface getTypeface() {
        return regularFont;
    }

    public Typeface getTextTypeface() {
        return regularFont;
    }

    public Typeface getBodyTypeface() {
        return regularFont;
    }

    public Typeface getDefaultTypeface() {
        return regularFont;
    }

    public Typeface getInputTypeface() {
        return regularFont;
    }

    public Typeface getLabelTypeface() {
        return regularFont;
    }

    public Typeface getInfoTypeface() {
        // Info text is the only role that gets the light weight.
        return lightFont;
    }
}
