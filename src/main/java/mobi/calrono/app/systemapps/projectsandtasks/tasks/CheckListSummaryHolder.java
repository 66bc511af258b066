/*
 * Shows the checklist heading with a closed-items count, taken from a Pair in the item value, and
 * only formats that count.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import androidx.core.util.Pair;

import mobi.calrono.app.R;

public class CheckListSummaryHolder extends BaseHolder {
    private TextView closedCountText;
    private TextView checkListLabel;

    public CheckListSummaryHolder(TaskDetailActivity activity, View root) {
        super(root, activity);
    }

    @Override
    protected void applyColors() {
        this.checkListLabel.setTextColor(activity.appearance.primaryTextColor);
        this.closedCountText.setTextColor(activity.appearance.primaryTextColor);

        this.checkListLabel.setTypeface(activity.appearance.themeCache.getMediumFont());
        this.closedCountText.setTypeface(activity.appearance.themeCache.getMediumFont());
    }

    @Override
    void bindBinding(ViewDataBinding viewBinding) {
    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
        // Visibility is reset first because a recycled holder may have been hidden by the negative
        // case below.
        closedCountText.setVisibility(View.VISIBLE);
        // pair.second must be an Integer. Positive shows "first/second", e.g. 2 and 5 give "2/5". Zero shows "0
        // items". Negative hides the text.
        Pair pair = (Pair) item.getValue();
        if ((Integer) pair.second > 0) {
            closedCountText.setText(
                    pair.first + "/" + pair.second
            );
        } else if ((Integer) pair.second == 0) {
            closedCountText.setText("0 items");
        } else {
            closedCountText.setVisibility(View.GONE);
        }
    }

    @Override
    void findViews(View root) {
        this.checkListLabel = root.findViewById(R.id.checkListLbl);
        this.closedCountText = root.findViewById(R.id.closedItemCount);
    }


}
