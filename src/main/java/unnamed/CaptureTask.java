package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the capture of a prepare once its delay has passed: the views are drawn into bitmaps,
 * which become the controller's current capture for the token, and the prepare ends with
 * {"prepared": true, "revision": …}. Views not laid out yet are tried again on later frames.
 */
public final class CaptureTask {
    /** How many later frames a capture of views without a size waits for. */
    private static final int MAX_ATTEMPTS = 3;

    public final FlagRef cancelled;
    public final PendingCapture capture;
    public final CaptureController controller;
    public final long startedAt;
    public final long delay;
    public final BoundTask onCaptured;
    public final long epoch;
    public final PrepareCallback onDone;
    public final ValueRef attempts;
    public final WebView webView;
    public final Window window;
    public final ViewsTask onRestore;
    public final long revision;

    public CaptureTask(FlagRef cancelled, PendingCapture capture, CaptureController controller, long startedAt,
            long delay, BoundTask onCaptured, TaskRef taskRef, long epoch, PrepareCallback onDone, ValueRef attempts,
            WebView webView, Window window, double viewportWidth, ViewsTask onRestore, long revision) {
        this.cancelled = cancelled;
        this.capture = capture;
        this.controller = controller;
        this.startedAt = startedAt;
        this.delay = delay;
        this.onCaptured = onCaptured;
        this.epoch = epoch;
        this.onDone = onDone;
        this.attempts = attempts;
        this.webView = webView;
        this.window = window;
        this.onRestore = onRestore;
        this.revision = revision;
    }

    /** Captures now, or later when the delay is still running; attempt counts the retries. */
    public void invoke(Map targets, int attempt) {
        // A cancelled capture has already ended its prepare.
        if (cancelled.value) {
            return;
        }
        if (controller.closed || controller.epoch != epoch) {
            finish(null);
            return;
        }
        long wait = startedAt + delay - SystemClock.uptimeMillis();
        if (wait > 0) {
            webView.postDelayed(() -> invoke(targets, attempt), wait);
            return;
        }
        if (capture != null) {
            if (capture.onPrepare != null) {
                capture.onPrepare.run();
            }
            if (capture.onStopScroll != null) {
                capture.onStopScroll.run();
            }
        }
        Map<String, Bitmap> bitmaps = (Map<String, Bitmap>) onCaptured.invoke(window);
        if (bitmaps == null && attempt < MAX_ATTEMPTS) {
            attempts.value = attempt + 1;
            webView.post(() -> invoke(targets, attempt + 1));
            return;
        }
        finish(bitmaps);
    }

    private void finish(Map<String, Bitmap> bitmaps) {
        if (capture != null) {
            controller.pendingCaptures.remove(capture.id, capture);
        } else {
            controller.busy = false;
        }
        if (bitmaps == null) {
            onDone.invoke(new JSONObject());
            return;
        }
        CaptureState state = new CaptureState(onDone.token(), bitmaps);
        state.ready = true;
        controller.captures.put(state.token, state);
        controller.currentCapture = state;
        if (onRestore != null) {
            onRestore.invoke(null);
        }
        try {
            onDone.invoke(new JSONObject().put("prepared", true).put("revision", revision));
        } catch (JSONException e) {
            onDone.invoke(new JSONObject());
        }
    }
}
