package unnamed;

/** Whether a piece of work is queued or already running. */
public final class PendingState {
    public boolean queued;
    public boolean running;
}
