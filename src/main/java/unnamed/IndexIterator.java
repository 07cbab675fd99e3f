/*
 * Counts up from first to last inclusive. hasMore turns false when last is handed out, not by
 * comparing next with last, so a last of Integer.MAX_VALUE ends without looping.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks an IndexRange; hasMore tells whether nextInt has a value. */
public final class IndexIterator implements Iterator<Integer> {
    private final int last;
    private int next;
    public boolean hasMore;

    public IndexIterator(int first, int last) {
        this.last = last;
        this.next = first;
        // For first greater than last, e.g. (3, 2), it starts empty.
        this.hasMore = first <= last;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = next;
        hasMore = value != last;
        // Past Integer.MAX_VALUE this wraps, but hasMore is already false.
        next = value + 1;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
