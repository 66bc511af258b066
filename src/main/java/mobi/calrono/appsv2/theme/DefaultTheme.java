/*
 * A fixed light theme: the base defaults with its own background, text, surface, title bar and
 * title colours. initColors runs from the base constructor, so the bar colours filled next follow
 * these values; the toolbar, for example, takes #20bec6.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class DefaultTheme extends BaseTheme{
    public DefaultTheme(Context context) {
        super(context);
    }

    @Override
    public void initColors() {
        super.initColors();
        backgroundColor =  Color.parseColor("#ffffff");
        secondaryTextColor =  Color.parseColor("#707070");
        primaryTextColor =  Color.parseColor("#323232");
        surfaceColor =  Color.parseColor("#dcdcdc");
        int cardColor =  Color.parseColor("#FF5F7079");
        titleBarColor =  Color.parseColor("#20bec6");
        titleColor = ContextCompat.getColor(context, R.color.calrono_title);
    }
}
