/*
 * Base colours plus named extras: grey text, title, white, greyish, project detail background and
 * black. initColors sets them all, and because the base constructor calls it, each field is filled
 * before the constructor returns. The bar colours come from the unchanged base defaults.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class LightTheme extends BaseTheme {
    public int whiteColor, blackColor, greyishColor, greyTextColor, titleColor3;

    public int projectsDetailColor;




    public LightTheme(Context context) {
        super(context);
    }

    @Override
    public void initColors() {
        super.initColors();
        greyTextColor = ContextCompat.getColor(context, R.color.grey_text_clr);
        int lightGreyTextColor = ContextCompat.getColor(context, R.color.light_grey_text_color);
        titleColor3 = ContextCompat.getColor(context, R.color.calrono_title);
        whiteColor = ContextCompat.getColor(context, R.color.pure_white);
        greyishColor = ContextCompat.getColor(context, R.color.greyish);
        int approved = ContextCompat.getColor(context, R.color.approved);
         projectsDetailColor = ContextCompat.getColor(context, R.color.projects_detail_bg);
        int reddish = ContextCompat.getColor(context, R.color.reddish);
        blackColor = ContextCompat.getColor(context, R.color.black);
        int transparent = ContextCompat.getColor(context, R.color.transparent);


    }
}
