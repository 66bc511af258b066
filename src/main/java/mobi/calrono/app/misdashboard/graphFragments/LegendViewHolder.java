/*
 * Holds one legend row's colour indicator, name and percentage views, and fills them in bind.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

class LegendViewHolder extends RecyclerView.ViewHolder {
    TextView regionLabel, regionPercentage;
    View indicatorView;

    public LegendViewHolder(View view) {
        super(view);
        indicatorView = view.findViewById(R.id.dataIndicator);
        regionLabel = view.findViewById(R.id.regionLabel);
        regionPercentage = view.findViewById(R.id.regionPercentage);
        view.findViewById(R.id.bottomView);


    }

    /**
     * Both texts take textColor. The colour string is parsed with Color.parseColor, so it must be
     * a form that call accepts, such as "#000000".
     */
    public void bind(String color, String regionName, int textColor, String valuePercentage) {
        regionLabel.setTextColor(textColor);
        regionLabel.setText(regionName);
        regionPercentage.setTextColor(textColor);
        regionPercentage.setText(valuePercentage);
        indicatorView.setBackgroundColor(Color.parseColor(color));

    }
}
