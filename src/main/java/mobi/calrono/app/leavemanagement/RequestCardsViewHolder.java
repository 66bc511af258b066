/*
 * Binds a list row that holds request cards in a two-column grid that never scrolls vertically;
 * bindData hands the cards to the adapter and then sets span sizes from the card count.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.RequestCardModel;

class RequestCardsViewHolder extends BaseViewHolder {

    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    RequestCardAdapter cardAdapter;

    public RequestCardsViewHolder(View itemView, LeaveLandingActivity landingActivity) {
        super(itemView);

        recyclerView = itemView.findViewById(R.id.rv_leave_request_cards);

        gridLayoutManager = new GridLayoutManager(itemView.getContext(), 2){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);

        // attach adapter to recyclerview.
        cardAdapter = new RequestCardAdapter(landingActivity);

        recyclerView.setAdapter(cardAdapter);
    }

    /**
     * The count is captured in a final local for the lookup, which replaces any lookup set by an
     * earlier bind.
     */
    private void applySpanSize(int s) {

        final int totalItems = s;

        // assign recyclerview span size.

        // a last card alone in its row spans both columns
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 5 cards the last one, at position 4, is even and spans both columns; with 4
                // cards, position 3 is odd and keeps one column.
                return (position == totalItems - 1 && (position % 2) == 0) ? 2 : 1;
            }
        };

        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
    }

    @Override
    public void bindData(ArrayList<BaseData> itemList) {

        // An empty list leaves the previous cards in place.
        if (itemList.size() != 0) {

            // Only the first item's type is checked; copying into a RequestCardModel array throws
            // ArrayStoreException if a later item is of another type.
            if (itemList.get(0) instanceof RequestCardModel) {
                final List<RequestCardModel> cardItems = Arrays.asList(itemList.toArray(new RequestCardModel[itemList.size()]));

                cardAdapter.setCards(cardItems);

                applySpanSize(cardItems.size());
            }
        }
    }
}
