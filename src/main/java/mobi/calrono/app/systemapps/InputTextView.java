package mobi.calrono.app.systemapps;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the header and summary blocks (author name, designation, account name, claim
 * totals): a plain text view that layouts name by this class.
 */
public class InputTextView extends AppCompatTextView {

    public InputTextView(Context context) {
        super(context);
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
