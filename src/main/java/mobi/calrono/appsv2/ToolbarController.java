package mobi.calrono.appsv2;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.appsv2.theme.BaseTheme;

/**
 * The toolbar styler as the leave screens name it.
 */
public class ToolbarController extends ToolbarStyler {
    public ToolbarController(Toolbar toolbar, BaseTheme theme) {
        super(toolbar, theme);
    }
}
