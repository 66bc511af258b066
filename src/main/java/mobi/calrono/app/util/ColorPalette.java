/*
 * Cycles through ten fixed light colours: colorAt wraps the index with modulo, so index 12 gives
 * the third colour, while a negative index keeps its sign and throws.
 */
package mobi.calrono.app.util;

import android.graphics.Color;

public class ColorPalette {

    private int[] colors=new int[]{ Color.parseColor("#FFCDD2"),Color.parseColor("#E1BEE7"),Color.parseColor("#C5CAE9"),
            Color.parseColor("#BBDEFB"), Color.parseColor("#B2DFDB"), Color.parseColor("#DCEDC8"),  Color.parseColor("#FFECB3"),
            Color.parseColor("#FFE0B2"), Color.parseColor("#D7CCC8"), Color.parseColor("#CFD8DC")};

    public int colorAt(int i){
        return colors[i%colors.length];
    }
}
