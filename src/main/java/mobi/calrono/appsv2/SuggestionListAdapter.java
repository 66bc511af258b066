/*
 * Lists suggestion objects from a JSONArray, each shown by its name. An entry with an add key is
 * drawn as a centred white button whose tap calls the listener's launchSuggestionPicker; every
 * other entry is drawn as a plain row. Holders are recycled between both kinds, so each holder
 * saves the text view's original layout parameters and gravity when it is created. bind restores
 * them for plain rows.
 */
package mobi.calrono.appsv2;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionListAdapter extends RecyclerView.Adapter<SuggestionListAdapter.SuggestionViewHolder> {

    JSONArray suggestions;
    UserInterestFragment suggestionListener;

    SuggestionListAdapter(JSONArray suggestions, UserInterestFragment listener) {
        this.suggestions = suggestions;
        this.suggestionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        holder.bind(suggestions.optJSONObject(position));
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_suggestion_list_item, parent, false);
        return new SuggestionViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Zero for a null array; the add entry, if present, counts as an item.
        return suggestions == null ? 0 : suggestions.length();
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        RelativeLayout container;
        /**
         * Saved at creation so a holder once styled as the add button can return to the plain
         * layout.
         */
        ViewGroup.LayoutParams defaultParams;
        int defaultTextGravity;

        public SuggestionViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text);
            container = itemView.findViewById(R.id.rv);
            defaultParams = nameView.getLayoutParams();
            defaultTextGravity = nameView.getGravity();
        }

        private void onAddClicked(View view) {
            suggestionListener.launchSuggestionPicker();
        }

        public void bind(JSONObject object) {

            if (object.has("add")) {
                nameView.setBackgroundResource(R.drawable.add_new_suggestions_bg);
                // The array length includes the add entry itself, so edit_plus_custom is used once
                // any other entry exists. For example, length 1 means the array holds only the add
                // entry and gives add_plus_custom.
                nameView.setText(String.format(suggestionListener.getString(
                        suggestions.length() > 1 ? R.string.edit_plus_custom : R.string.add_plus_custom
                ),object.optString("name")));
                nameView.setTextColor(Color.WHITE);
                nameView.setOnClickListener(view -> onAddClicked(view));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // setMargins takes pixels: 15 above and 5 below the button.
                params.setMargins(0,15,0,5);
                nameView.setGravity(Gravity.CENTER);
                container.setGravity(Gravity.CENTER);
                nameView.setLayoutParams(params);
            } else {
                nameView.setText(object.optString("name"));
                nameView.setTextColor(Color.parseColor("#323232"));
                nameView.setBackgroundResource(R.drawable.user_suggestion_bg);
                // Clears the add handler so a recycled plain row does nothing on tap.
                nameView.setOnClickListener(null);
                nameView.setGravity(defaultTextGravity);
                // Resets the container gravity, which the add style sets to centre.
                container.setGravity(Gravity.START | Gravity.TOP);
                nameView.setLayoutParams(defaultParams);
            }
        }
    }
}
