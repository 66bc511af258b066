/*
 * Base theme with fixed overrides and inventory accent colours. initColors runs inside the base
 * constructor and applies the overrides, so the bar colours follow the #20bec6 title bar. The
 * constructor body then sets inventoryOrange, lightColor and accentBlue.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import mobi.calrono.app.R;

public class InventoryTheme extends BaseTheme {
    public int inventoryOrange, accentBlue;
    public int lightColor;
    public InventoryTheme(Context context) {
        super(context);

        inventoryOrange = context.getResources().getColor(R.color.inventory_orange);
        int accentOrange = context.getResources().getColor(R.color.inventory_purple);
        lightColor = Color.parseColor("#ffffff");
        int leaderboardTitleColor = Color.parseColor("#ffffff");
        int editTextBackgroundAccent = Color.parseColor("#ffffff");
        int greyColor = Color.parseColor("#ffffff");
        accentBlue = Color.parseColor("#1e93f9");

    }

    private void applyDefaults() {
        backgroundColor = Color.parseColor("#ffffff");
        secondaryTextColor = Color.parseColor("#707070");
        primaryTextColor = Color.parseColor("#323232");
        titleBarColor = Color.parseColor("#20bec6");
        // Unlike the colour fields, cursorDrawable holds a drawable resource id.
        cursorDrawable = R.drawable.black_cursor;
    }
    @Override
    public void initColors() {
        super.initColors();
        applyDefaults();
    }


}
