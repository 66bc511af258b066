/*
 * Base colours plus teal values set by applyTealDefaults, which initColors calls after the base
 * defaults: tealColor, a partly transparent accentColor, and variant fixed at 1. None of these
 * feed the bar colours, which follow the base title bar.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class TealTheme extends BaseTheme{
    public int tealColor;
    public int variant;
    public int accentColor;

    public TealTheme(Context context) {
        super(context);
    }

    @Override
    public void initColors() {
        super.initColors();
        applyTealDefaults();
    }

    public void applyTealDefaults(){
        tealColor = Color.parseColor("#20bec6");
        accentColor = Color.parseColor("#755F7079");
        int leaderboardTitleColor = Color.parseColor("#ffffff");
        int editTextBackgroundAccent = Color.parseColor("#000000");
        int greyColor = ContextCompat.getColor(context, R.color.partial_transparent_black);
        variant = 1;
    }
}
