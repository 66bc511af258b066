/*
 * Checkbox in the regular font that carries a JSONObject payload through getData and setData, and
 * that hides itself plus an optional linked view whenever its label is blank. Its font weight is
 * chosen from the checked state at the moment a change listener is registered.
 */
package mobi.calrono.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

public class InlineCheckbox extends AppCompatCheckBox {

    View autoHideView;
    /**
     * Payload attached by callers; this class only stores and returns it.
     */
    JSONObject data;

    public InlineCheckbox(Context context, AttributeSet attrs) {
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

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // Bold is picked when the box is already checked and regular otherwise; this code runs
        // once for each listener registration, not on each toggle.
        if (this.isChecked())  {
            this.setTypeface(FontProvider.getInstance(getContext()).getBoldFont());
        } else {
            this.setTypeface(FontProvider.getInstance(getContext()).getRegularFont());
        }

    }
}
