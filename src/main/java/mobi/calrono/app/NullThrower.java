package mobi.calrono.app;

/**
 * Simple class that always throws a NullPointerException
 */
public class NullThrower {

    public void fail(int x) {
        // Throwing a null reference raises NullPointerException; x is never read.
        throw null;
    }
}
