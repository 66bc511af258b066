/*
 * Holds four public constant arrays of literal attribute ids, grouped as a pair, a single entry, a
 * color group and a layout group, for other code to read. Nothing computes the values, so they
 * stay as written.
 */
package mobi.calrono.app;

public final class StyleableIds {
    public static final int[] pairAttrIds = new int[] {
            2130968685,
            2130968686
    };
    public static final int[] singleAttrIds = new int[] {
            2130969278
    };
    public static final int[] colorAttrIds = new int[] {
            16843037,
            2130969501,
            2130969502,
            2130969503,
            2130969504,
            2130969505,
            2130969506,
            2130969507
    };
    public static final int[] layoutAttrIds = new int[] {
            2130968905,
            2130968909,
            2130968910,
            2130968911,
            2130969065,
            2130969356,
            2130969452,
            2130969635,
            2130969636,
            2130969695,
            2130969696,
            2130969697
    };
}
