/*
 * Tests whether text begins with prefix, optionally ignoring case; an empty prefix always matches.
 */
package unnamed;

/** Prefix tests. */
public final class StringMatching {
    private StringMatching() {
    }

    public static boolean startsWith(boolean ignoreCase, String text, String prefix) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
