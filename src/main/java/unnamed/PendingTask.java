package unnamed;

import java.util.Map;

/**
 * Runs after the web view's next frame. For a capture it tells whether the capture may still
 * start; for a cover it shows the token's views, unless another request came in meanwhile.
 */
public final class PendingTask implements Frames.Task {
    private final CaptureController controller;
    private final FlagRef cancelled;
    private final NativeSession session;
    private final String token;
    private final Map targets;
    private final long stamp;

    public PendingTask(CaptureController controller, FlagRef cancelled, PendingCapture capture, long epoch) {
        this.controller = controller;
        this.cancelled = cancelled;
        this.session = null;
        this.token = null;
        this.targets = null;
        this.stamp = epoch;
    }

    public PendingTask(NativeSession session, long generation, String token, Map targets) {
        this.controller = null;
        this.cancelled = null;
        this.session = session;
        this.token = token;
        this.targets = targets;
        this.stamp = generation;
    }

    @Override
    public Object invoke(Object view) {
        if (session == null) {
            return !cancelled.value && !controller.closed && controller.epoch == stamp;
        }
        return !session.disposed && session.generation == stamp && NativeSession.showCovered(session, token, targets);
    }
}
