/*
 * Callback for a list item inserted, removed or changed at a position.
 */
package mobi.calrono.app.myday;

public interface ItemChangeListener {
    void onItemInserted(int position);
    void onItemRemoved(int position);
    void onItemChanged(int position);
}
