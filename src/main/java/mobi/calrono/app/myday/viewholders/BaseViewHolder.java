/*
 * Abstract base for My Day list rows: each subclass looks up its views once and fills them in
 * bind.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(MyDayBaseModel model);
}
