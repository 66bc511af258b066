/*
 * Shows plain strings in a RecyclerView, one per row, using the project slider date layout, and
 * passes each row's click to a single listener. The theme is built from the parent's context when
 * a holder is created, and the holder's constructor reads it for the row's font and text color.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.databinding.ProjectSliderDateBaseBinding;
import mobi.calrono.appsv2.theme.LightTheme;

class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {

    LightTheme config;
    private List<String> items;
    OnItemClickListener clickListener;

    StringListAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(StringViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StringViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // config is rebuilt for each new holder and has to be assigned before the StringViewHolder
        // constructor below reads it.
        config = new LightTheme(viewGroup.getContext());
        ProjectSliderDateBaseBinding itemBinding = ProjectSliderDateBaseBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        return new StringViewHolder(itemBinding);
    }

    /**
     * A row click calls this listener directly, so it has to be set before any row can be clicked.
     */
    void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    interface OnItemClickListener {
        /**
         * Receives the clicked row view, not its position or its string.
         */
        void onItemClick(View itemView);
    }

    class StringViewHolder extends RecyclerView.ViewHolder {

        private ProjectSliderDateBaseBinding binding;

        public StringViewHolder(ProjectSliderDateBaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            binding.dateText.setTypeface(config.themeCache.getMediumFont());
            binding.dateText.setTextColor(config.primaryTextColor);
            itemView.setOnClickListener(v -> onItemViewClicked(v));
        }

        private void onItemViewClicked(View v) {
            clickListener.onItemClick(v);
        }

        /**
         * The list is the one passed to the constructor and is held by reference, so changes made
         * to it outside show up on the next bind.
         */
        public void bind(int position) {
            binding.dateText.setText(items.get(position));
        }
    }
}
