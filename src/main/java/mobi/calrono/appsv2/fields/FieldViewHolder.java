/*
 * Base holder for the profile form's field rows: each subclass binds itself to one JSON field
 * object through bind. It also builds the label text used for required fields.
 */
package mobi.calrono.appsv2.fields;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public abstract class FieldViewHolder extends RecyclerView.ViewHolder {
    public FieldViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bind(final JSONObject data);

    /**
     * Appends " *" to the label, makes the space at index label.length() superscript and colors
     * both the space and the star red. For "Name" the text is "Name *", the superscript covers 4
     * to 5 and the red covers 4 to 6.
     */
    public SpannableStringBuilder requiredLabel(String label) {
        SpannableStringBuilder spanStr = new SpannableStringBuilder(label + " *");

        spanStr.setSpan(new SuperscriptSpan(), label.length(), label.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.RED), label.length(), label.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanStr;
    }
}
