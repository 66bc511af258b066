/*
 * Base colours plus whiteColor and greyColor, set in initColors after the base defaults; greyColor
 * takes the grey text colour.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class WhiteTheme extends BaseTheme {
    public int whiteColor, greyColor;

    public WhiteTheme(Context context) {
        super(context);
    }

    @Override
    public void initColors() {
        super.initColors();
        whiteColor = ContextCompat.getColor(context, R.color.pure_white);
        int titleColor = ContextCompat.getColor(context, R.color.calrono_title);
        greyColor = ContextCompat.getColor(context, R.color.grey_text_clr);
    }



}
