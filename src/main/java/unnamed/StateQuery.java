package unnamed;

/** Tells whether work is queued or running. */
public interface StateQuery {
    boolean hasPendingState();
}
