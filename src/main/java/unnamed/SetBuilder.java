/*
 * Turns an array into an insertion-ordered set without duplicates, so [a, b, a] gives {a, b}.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Builds sets from arrays. */
public final class SetBuilder {
    private SetBuilder() {
    }

    public static Set setOf(Object[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
