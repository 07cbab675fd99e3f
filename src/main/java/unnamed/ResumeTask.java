/*
 * Retries a pending capture. When run, it does nothing if the shared cancel flag is set, the
 * controller's epoch has moved on, or the capture recorded under its id is no longer this same
 * object. Otherwise it bumps the shared attempt count and starts the capture task again.
 */
package unnamed;

import android.view.Window;
import android.webkit.WebView;

import java.util.Collections;

/** Runs a recorded capture again, counting the attempt, unless it was cancelled or outdated. */
public final class ResumeTask implements Runnable {
    public final ValueRef attempts;
    public final PendingCapture capture;
    public final CaptureController controller;
    public final FlagRef cancelled;
    public final long epoch;
    public final TaskRef taskRef;

    public ResumeTask(ValueRef attempts, PendingCapture capture, WebView webView, CaptureController controller,
            FlagRef cancelled, long epoch, BoundTask onCaptured, Window window, double viewportWidth,
            ViewsTask onRestore, long revision, PrepareCallback onDone, TaskRef taskRef) {
        this.attempts = attempts;
        this.capture = capture;
        this.controller = controller;
        this.cancelled = cancelled;
        this.epoch = epoch;
        this.taskRef = taskRef;
    }

    @Override
    public void run() {
        if (cancelled.value || controller.epoch != epoch || controller.pendingCaptures.get(capture.id) != capture) {
            return;
        }
        attempts.value += 1;
        // taskRef.value must be set by now; the incremented count is passed, so 0 becomes 1 on a
        // first retry.
        taskRef.value.invoke(Collections.EMPTY_MAP, attempts.value);
    }
}
