package unnamed;

/** A shared mutable int. */
public final class ValueRef {
    public int value;
}
