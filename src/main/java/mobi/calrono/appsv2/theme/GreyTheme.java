/*
 * Base colours plus two fields set in initColors: greyTextColor takes the grey text colour and
 * titleColor2 takes the title colour.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class GreyTheme extends BaseTheme{
    public int titleColor2, greyTextColor;

    public GreyTheme(Context context) {
        super(context);
    }


    @Override
    public void initColors() {
        super.initColors();
        greyTextColor = ContextCompat.getColor(context, R.color.grey_text_clr);
        titleColor2 = ContextCompat.getColor(context, R.color.calrono_title);
    }

}
