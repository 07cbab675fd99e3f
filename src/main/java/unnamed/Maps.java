/*
 * Tells a key stored with null, which returns null, from an absent key, which throws
 * NoSuchElementException.
 */
package unnamed;

import java.util.Map;
import java.util.NoSuchElementException;

/** Map reads that insist on the key. */
public final class Maps {
    private Maps() {
    }

    public static Object require(Map map, Object key) {
        Object value = map.get(key);
        // containsKey is checked only for a null value, so present keys need one lookup.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }
}
