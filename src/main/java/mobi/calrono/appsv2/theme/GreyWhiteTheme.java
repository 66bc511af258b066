/*
 * Base colours plus greyTextColor and whiteColor, set in initColors. Because the base constructor
 * runs initColors, both fields are filled before the constructor returns.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class GreyWhiteTheme extends BaseTheme {
    public int whiteColor, greyTextColor;

    public GreyWhiteTheme(Context context) {
        super(context);
    }


    @Override
    public void initColors() {
        super.initColors();
        greyTextColor = ContextCompat.getColor(context, R.color.grey_text_clr);
        whiteColor = ContextCompat.getColor(context, R.color.pure_white);
        int word = ContextCompat.getColor(context, R.color.calrono_title);
        int transparent = ContextCompat.getColor(context, R.color.transparent_calrono_title);
    }


}
