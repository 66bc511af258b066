/*
 * Sets up the keyboard of a form's text input from the sub_type of the field's JSON.
 */
package mobi.calrono.app.helpers;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Helpers of the form field views.
 */
public class FormHelper extends AppHelper {

    /**
     * Sets the keyboard of a text input from the field's sub_type (phone, email, number, text),
     * after resetting it to single-line plain text.
     */
    public static void configureInput(JSONObject field, EditText editText) {
        // The reset comes first so that no setting from an earlier call on the same view carries
        // over; an unknown or missing sub_type keeps exactly this plain text setup.
        editText.setMinLines(0);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setKeyListener(TextKeyListener.getInstance());
        switch (field.optString("sub_type")) {
            case "phone":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Only digits and the plus sign are accepted as keys.
                editText.setKeyListener(DigitsKeyListener.getInstance("1234567890+"));
                break;
            case "email":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "number":
                // The decimal flag lets the number keyboard enter a fractional part, such as 2.5.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "text":
                // Sentence capitalisation is added only for plain text, so the email case leaves
                // it off.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
        }
    }
}
