package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class GreenTheme extends BaseTheme {
    public GreenTheme(Context context) {
        super(context);
        // This runs after the override, which the BaseTheme constructor already called. The base
        // values therefore replace every field the override set.
        super.initColors();
    }

    @Override
    public void initColors() {
        backgroundColor =  Color.parseColor("#ffffff");
        secondaryTextColor =  Color.parseColor("#707070");
        primaryTextColor =  Color.parseColor("#323232");
        surfaceColor =  Color.parseColor("#dcdcdc");
        int cardColor =  Color.parseColor("#FF5F7079");
        titleBarColor =  Color.parseColor("#20bec6");
        titleColor = ContextCompat.getColor(context, R.color.calrono_title);
    }

    /**
     * Returns titleBarColor; there is no separate accent field.
     */
    public int getAccentColor() {
        return titleBarColor;
    }
}
