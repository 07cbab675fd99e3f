/*
 * Copies any Iterable into a new list in iteration order, e.g. IndexRange(1, 3) gives [1, 2, 3].
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Copies iterables into lists. */
public final class Lists {
    private Lists() {
    }

    public static List toList(Iterable items) {
        List<Object> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}
