/*
 * Text view drawn in FontProvider's bold font that hides itself, and any view linked through
 * setAutoHideView, whenever its text is empty or only whitespace, and shows both again once
 * visible characters appear.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class BoldAutoHideTextView extends AppCompatTextView {

    /**
     * Optional linked view; while null, only this view changes visibility.
     */
    View autoHideView;

    public BoldAutoHideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public void applyTypeface(Context context) {
        this.setTypeface(FontProvider.getInstance(context).getBoldFont(), Typeface.NORMAL);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        // Trimming first means whitespace-only text counts as empty: "   ".trim() has length 0, so
        // both views go GONE.
        if (text.toString().trim().length() > 0) {
            this.setVisibility(VISIBLE);

            if (autoHideView != null) {
                this.autoHideView.setVisibility(VISIBLE);
            }
        } else {
            this.setVisibility(GONE);

            if (autoHideView != null) {
                this.autoHideView.setVisibility(GONE);
            }
        }
    }

    public void setAutoHideView(View autoHideView) {
        this.autoHideView = autoHideView;
    }
}
