package unnamed;

/** Integer ranges. */
public final class Ranges {
    private Ranges() {
    }

    /** From from up to to, exclusive. */
    public static IndexRange until(int from, int to) {
        return new IndexRange(from, Math.max(from, to) - 1);
    }
}
