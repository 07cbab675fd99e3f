package unnamed;

/** A shared holder for a capture task built later. */
public final class TaskRef {
    public CaptureTask value;
}
