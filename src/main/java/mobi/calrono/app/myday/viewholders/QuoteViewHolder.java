/*
 * Shows the first quote in a section's results with its speaker under the section label, and hides
 * the whole row when the results list is empty.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayQuoteModel;

public class QuoteViewHolder extends BaseViewHolder {

    TextView thoughtView;
    TextView speakerView;
    TextView labelView;

    public QuoteViewHolder(View itemView) {
        super(itemView);
        thoughtView = itemView.findViewById(R.id.thought_textView);
        speakerView = itemView.findViewById(R.id.speaker_textView);
        labelView = itemView.findViewById(R.id.lbl);
    }

    @Override
    public void bind(MyDayBaseModel modelObject) {
        MyDayQuoteModel quoteModel = (MyDayQuoteModel) modelObject;
        // The label is set even when the row ends up hidden.
        labelView.setText(quoteModel.name);
        // Visibility is set in both branches because recycled holders may have been hidden by an
        // earlier bind. Only element 0 is shown; any later quotes are ignored.
        if (quoteModel.results.size() > 0) {
            itemView.setVisibility(View.VISIBLE);
            thoughtView.setText(quoteModel.results.get(0).getText());
            speakerView.setText(quoteModel.results.get(0).getBy());
        }else{
            itemView.setVisibility(View.GONE);
        }
    }

}
