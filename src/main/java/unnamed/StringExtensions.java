package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Cutting text at delimiters. */
public final class StringExtensions {
    private StringExtensions() {
    }

    /** The text before the first delimiter, or the whole text when there is none. */
    public static String prefixBefore(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(0, index);
    }

    /** Splits at any of the delimiters into at most limit parts; the last part keeps the rest. */
    public static List split(String text, String[] delimiters, int limit) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (parts.size() < limit - 1) {
            int next = -1;
            int length = 0;
            for (String delimiter : delimiters) {
                int index = text.indexOf(delimiter, start);
                if (index >= 0 && (next < 0 || index < next)) {
                    next = index;
                    length = delimiter.length();
                }
            }
            if (next < 0) {
                break;
            }
            parts.add(text.substring(start, next));
            start = next + length;
        }
        parts.add(text.substring(start));
        return parts;
    }
}
