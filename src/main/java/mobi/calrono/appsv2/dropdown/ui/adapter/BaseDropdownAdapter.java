package mobi.calrono.appsv2.dropdown.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.appsv2.dropdown.models.DropdownListItem;
import mobi.calrono.appsv2.dropdown.ui.viewholder.BaseDropdownViewHolder;

/**
 * The options of a dropdown list; each source type shows them with its own rows.
 */
public abstract class BaseDropdownAdapter extends RecyclerView.Adapter<BaseDropdownViewHolder> {
    protected ArrayList<DropdownListItem> items = new ArrayList<>();

    public ArrayList<DropdownListItem> getItems() {
        return items;
    }

    public abstract void setItems(ArrayList<DropdownListItem> dataSet);
}
