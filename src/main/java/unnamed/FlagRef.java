package unnamed;

/** A shared mutable flag. */
public final class FlagRef {
    public boolean value;
}
