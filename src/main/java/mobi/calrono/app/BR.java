package mobi.calrono.app;

/**
 * Ids of the data-binding variables of the app's layouts, which the data-binding processor
 * generates in a normal build.
 */
public class BR {
    public static final int _all = 0;

    public static final int model = 2;

    public static final int project = 3;

    public static final int task = 4;
}
