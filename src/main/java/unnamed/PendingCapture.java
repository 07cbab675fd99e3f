package unnamed;

/** A capture registered under its id until it finishes or is cancelled. */
public final class PendingCapture {
    public final long sessionId;
    public final String id;
    public final String owner;
    public Runnable onPrepare;
    public Runnable onStopScroll;
    public Runnable onCancel;
    public Runnable onResume;

    public PendingCapture(long sessionId, String id, String owner) {
        this.sessionId = sessionId;
        this.id = id;
        this.owner = owner;
    }
}
