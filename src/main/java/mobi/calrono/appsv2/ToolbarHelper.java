package mobi.calrono.appsv2;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.appsv2.theme.BaseTheme;

/**
 * The toolbar styler as the channel form and the claims screens name it.
 */
public class ToolbarHelper extends ToolbarStyler {
    public ToolbarHelper(Toolbar toolbar, BaseTheme theme) {
        super(toolbar, theme);
    }
}
