package mobi.calrono.app.util;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

/**
 * Creates the overflow popup menus of list rows, anchored at a view.
 */
public class PopupMenuHelper {

    private final Context context;
    private final View anchor;

    public PopupMenuHelper(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public PopupMenu createPopupMenu() {
        return new PopupMenu(context, anchor);
    }

    /**
     * A popup menu that shows its items' icons.
     */
    @SuppressWarnings("RestrictedApi")
    public PopupMenu createIconPopupMenu() {
        PopupMenu popupMenu = createPopupMenu();
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        }
        return popupMenu;
    }
}
