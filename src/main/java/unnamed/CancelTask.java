/*
 * Runs at most once for its shared flag: the first run sets it, so a CaptureTask sharing the flag
 * stops too. It then drops the capture's record and ends the prepare with an empty answer.
 */
package unnamed;

import org.json.JSONObject;

/** Cancels a recorded capture: its task stops, its record goes and the prepare ends empty. */
public final class CancelTask implements Runnable {
    public final FlagRef cancelled;
    public final PendingCapture capture;
    public final CaptureController controller;
    public final PrepareCallback onDone;

    public CancelTask(FlagRef cancelled, PendingCapture capture, CaptureController controller, PrepareCallback onDone,
            byte kind) {
        this.cancelled = cancelled;
        this.capture = capture;
        this.controller = controller;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        if (cancelled.value) {
            return;
        }
        cancelled.value = true;
        // Two-argument remove drops the entry only while it still maps to this capture.
        controller.pendingCaptures.remove(capture.id, capture);
        onDone.invoke(new JSONObject());
    }
}
