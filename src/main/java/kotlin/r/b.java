package kotlin.r;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a progression of values of type `Int`.
 */
public final class b extends IntIterator {
    private final int l;
    private final int b;
    private boolean j;
    private int k;

    public b(int first, int last, int step) {
        this.l = step;
        b = last;
        boolean hasMore = true;
        // An empty progression starts with no elements and k at last, so nextInt() throws at once.
        if (step > 0 ? first > last : first < last) {
            hasMore = false;
        }
        j = hasMore;
        k = !hasMore ? last : first;
    }

    @Override
    public int nextInt() {
        int value = this.k;
        // Ends only on exact equality with last, so last must be reachable by step, e.g. 1, 4, 7
        // for first 1, last 7, step 3.
        if (value == b) {
            if (!j) {
                throw new NoSuchElementException();
            }
            j = false;
        } else {
            this.k = l + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return j;
    }
}
