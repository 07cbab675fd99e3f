/*
 * Gives a capacity hint: exact sizes for collections and ranges, and 10 for any other iterable.
 */
package unnamed;

import java.util.Collection;

/** Sizes of iterables, for presizing lists. */
public final class Sizes {
    private Sizes() {
    }

    public static int sizeOf(Iterable items) {
        if (items instanceof Collection) {
            return ((Collection) items).size();
        }
        if (items instanceof IndexRange) {
            IndexRange range = (IndexRange) items;
            // Bounds are inclusive; first 5 and last 3 gives 0.
            return Math.max(0, range.last - range.first + 1);
        }
        return 10;
    }
}
