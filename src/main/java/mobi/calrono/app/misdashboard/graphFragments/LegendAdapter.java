/*
 * RecyclerView adapter for legend rows. Each row shows a name, a colour swatch and its value as a
 * percentage of total. The count comes from names, so colors and values need at least as many
 * entries. The percentage is PieGraphFragment.percentOf(total, value), formatted with the
 * decimal_one_float string and followed by the percentage string. Positions listed in the
 * activity's colorIndices get view type 100 and a black swatch instead of their own colour.
 * context and activity refer to the same GraphPreview object.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;

class LegendAdapter extends RecyclerView.Adapter<LegendViewHolder> {
    ArrayList<String> names;
    ArrayList<String> colors;
    ArrayList<Float> values;
    float total;
    int textColor;
    Context context;
    GraphPreview activity;

    public LegendAdapter(ArrayList<String> names,
                         ArrayList<String> colors,
                         ArrayList<Float> values,
                         float total, int textColor, GraphPreview activity) {
        this.names = names;
        this.colors = colors;
        this.values = values;
        this.total = total;
        this.textColor = textColor;
        context = this.activity = activity;
    }

    @Override
    public void onBindViewHolder(LegendViewHolder holder, int position) {

        String value = String.format(context.getString(R.string.decimal_one_float), PieGraphFragment.percentOf(total, values.get(position)));
        int viewType = getItemViewType(position);
        value += context.getString(R.string.percentage);
        // Type 100 marks positions in colorIndices; their listed colour is not read.
        if (viewType == 100) {
            holder.bind("#000000", names.get(position), textColor, value);
        } else {
            holder.bind(colors.get(position), names.get(position), textColor, value);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ArrayList<String> textureColors = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    // Positions listed by the activity are shown with a black indicator.
    @Override
    public int getItemViewType(int position) {
        // Every other position gets the default type from super, and onCreateViewHolder inflates
        // the same layout for both types.
        if (activity.colorIndices.contains(position)) {
            return 100;
        } else {
            return super.getItemViewType(position);
        }

    }

    @Override
    public LegendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.piechartdata_illustration_large, parent, false);
        LegendViewHolder holder = new LegendViewHolder(v);
        return holder;
    }
}
