/*
 * Edit text that switches to FontProvider's medium font right after inflation, using the
 * one-argument setTypeface, so no style is passed with it.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class CalronoLoginEditText extends AppCompatEditText {

    public CalronoLoginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontProvider.getInstance(context).getMediumFont());
    }
}
