package unnamed;

import java.util.Collections;
import java.util.List;

/** The shared empty, read-only list. */
public final class EmptyLists {
    public static final List INSTANCE = Collections.emptyList();

    private EmptyLists() {
    }
}
