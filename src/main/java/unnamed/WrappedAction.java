package unnamed;

import android.webkit.WebView;

/** Kind 5 runs a views task; kind 6 stops the web view's scrolling. */
public final class WrappedAction implements Runnable {
    public final Object target;
    public final byte kind;

    public WrappedAction(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 5) {
            ((Frames.Task) target).invoke(null);
        } else {
            ((WebView) target).flingScroll(0, 0);
        }
    }
}
