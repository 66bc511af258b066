package mobi.calrono.app.misdashboard.graphFragments;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;

import f.c.a.a.g.m;
import f.c.a.a.h.e_2;
import f.c.a.a.h.g_2;
import f.c.a.a.h.i_2;
import f.c.a.a.h.j_2;

public class MultiLineXAxisRenderer extends m {

    public MultiLineXAxisRenderer(j_2 viewPortHandler, XAxis xAxis, g_2 trans) {
        super(viewPortHandler, xAxis, trans);
    }

    // Draws up to two lines of a label split at "\n".
    @Override
    protected void f(Canvas c, String label, float x, float y, e_2 anchor, float angleDegrees) {
        // The second line is drawn one text size lower. An empty label or "a\n" yields a single
        // line, and a third or later line is never drawn.
        String[] lines = label.split("\n");
        if (lines.length >= 2) {
            i_2.g(c, lines[0], x, y, e, anchor, angleDegrees);
            i_2.g(c, lines[1], x, y + e.getTextSize(), e, anchor, angleDegrees);
        } else if (lines.length == 1) {
            i_2.g(c, lines[0], x, y, e, anchor, angleDegrees);
        }
    }
}
