/*
 * A row with nothing to fill: bind ignores its model and leaves the inflated layout unchanged.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;

public class EmptyViewHolder extends BaseViewHolder {

    EmptyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel baseModel) {

    }
}
