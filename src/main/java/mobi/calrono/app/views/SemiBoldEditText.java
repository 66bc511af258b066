/*
 * Edit text that applies FontProvider's medium font with NORMAL style at construction, storing its
 * Context so the no-argument applyTypeface can reuse it.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class SemiBoldEditText extends AppCompatEditText {

    Context context;

    public SemiBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Assigned before applyTypeface reads it.
        this.context = context;
        applyTypeface();
    }

    public void applyTypeface() {
        this.setTypeface(FontProvider.getInstance(context).getMediumFont(), Typeface.NORMAL);
    }
}
