/*
 * A light colour theme that fills BaseTheme's colour fields, its own fields, and a set of alias
 * fields. initColors sets the base values, one of them from a colour resource, and then calls
 * applyColors. applyColors sets the remaining colours and copies values into the aliases. The
 * copies are plain int assignments, so each alias keeps whatever its source held at that moment.
 * For example, labelColor gets the fieldLabelColor read in initColors, and inputTextColor gets the
 * black set there.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;

public class DefaultTheme2 extends BaseTheme {

    public int backgroundColor2;
    public int surfaceColor2;
    public int fieldLabelColor;
    public int hintColor;
    public int borderColor;
    public int tabTextColor2;
    public int selectedTextColor;
    public int indicatorColor;
    public int tabBackgroundColor;
    public int pageBackgroundColor;
    public int dividerColor;
    public int rippleColor;
    /**
     * A drawable resource id rather than a colour; applyColors copies it into clearIconRes.
     */
    public int cancelIconRes;
    /* The same colours under the names the form rows and pages read them by. */
    public int inputTextColor, valueColor, text, commentTextColor, infoTextColor, labelColor, lineColor,
            iconTintColor, accent, accentColor, titleTextColor,
            background, itemBackground, itemColor, fieldBackground, subItemBackground, subItemColor,
            dataFetchBackground, dataFetchBackgroundColor, disabledBackgroundColor, iconResource,
            clearIconRes, cursorDrawableRes;

    public DefaultTheme2(Context context) {
        super(context);
    }

    /**
     * Reads backgroundColor2, surfaceColor2, fieldLabelColor, textColor and cancelIconRes, so it
     * must run after initColors has set them.
     */
    private void applyColors() {

        this.backgroundColor = Color.parseColor("#ffffff");
        this.secondaryTextColor = Color.parseColor("#707070");
        this.primaryTextColor = Color.parseColor("#000000");
        this.surfaceColor = Color.parseColor("#ffffff");
        this.titleBarColor = Color.parseColor("#1e88e5");
        this.tabTextColor2 = Color.parseColor("#ffffff");
        this.selectedTextColor = Color.parseColor("#323232");
        // Parsed but not stored
        Color.parseColor("#605F7079");
        this.indicatorColor = Color.parseColor("#323232");
        this.dividerColor = Color.parseColor("#d5d5d5");
        this.tabBackgroundColor = Color.parseColor("#ffffff");
        this.pageBackgroundColor = Color.parseColor("#f9f9fb");
        // In the eight-digit form alpha comes first, so this is the 323232 grey at alpha 0x50.
        this.rippleColor = Color.parseColor("#50323232");
        this.cursorDrawable = R.drawable.black_cursor;
        // Chained assignment runs right to left, so all four aliases take textColor.
        inputTextColor = valueColor = text = commentTextColor = textColor;
        infoTextColor = secondaryTextColor;
        labelColor = fieldLabelColor;
        lineColor = dividerColor;
        iconColor = iconTintColor = secondaryTextColor;
        // After this line primaryColor equals titleBarColor, which is what getColor returns.
        primaryColor = accent = accentColor = titleBarColor;
        titleTextColor = tabTextColor2;
        // The status bar takes the white surface colour.
        statusBarColor = surfaceColor;
        toolbarTextColor = primaryTextColor;
        background = itemBackground = itemColor = fieldBackground = backgroundColor2;
        subItemBackground = subItemColor = dataFetchBackground = dataFetchBackgroundColor = disabledBackgroundColor = surfaceColor2;
        iconResource = R.drawable.right_arrow_vector;
        clearIconRes = cancelIconRes;
        cursorDrawableRes = cursorDrawable;
    }

    public int getColor() {
        return primaryColor;
    }

    public int statusBarColor() {
        return statusBarColor;
    }

    /**
     * Uses BaseTheme's context to resolve the field-label colour resource. Assignments here must
     * come before the applyColors call.
     */
    @Override
    public void initColors() {
        backgroundColor2 = Color.parseColor("#ffffff");
        surfaceColor2 = Color.parseColor("#f1f1f1");
        fieldLabelColor = ContextCompat.getColor(context, R.color.wf_field_lbl);
        textColor = Color.parseColor("#000000");
        hintColor = Color.parseColor("#000000");
        borderColor = Color.parseColor("#b0bec5");
        // Parsed but not stored
        Color.parseColor("#cacaca");
        pageBackgroundColor = Color.parseColor("#f9f9fb");
        cancelIconRes = R.drawable.ic_cancel_black_24dp;
        applyColors();
    }
}
