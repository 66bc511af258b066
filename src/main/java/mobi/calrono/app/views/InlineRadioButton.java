/*
 * Checkbox-based control in the regular font that holds a JSONObject payload through getData and
 * setData, and hides itself when its label is empty or whitespace. The package-visible
 * autoHideView field, when not null, is shown and hidden along with it.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

public class InlineRadioButton extends AppCompatCheckBox {

    View autoHideView;
    /**
     * Caller-supplied payload, stored and returned unchanged.
     */
    private JSONObject data;

    public InlineRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public void applyTypeface(Context context) {
        this.setTypeface(FontProvider.getInstance(context).getRegularFont(), Typeface.NORMAL);
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        // Trimmed length decides visibility, so a label of only spaces sets the control to GONE.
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

    public void setData(JSONObject data) {
        this.data = data;
    }
}
