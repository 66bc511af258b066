/*
 * Text view that applies FontProvider's medium font with NORMAL style once constructed from XML
 * attributes; calling applyTypeface again reapplies the same font.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class SemiBoldTextView extends AppCompatTextView {

    public SemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public void applyTypeface(Context context) {
        this.setTypeface(FontProvider.getInstance(context).getMediumFont(), Typeface.NORMAL);
    }
}
