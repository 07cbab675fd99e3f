package unnamed;

import org.json.JSONObject;

/**
 * Work done on a session after the web view's next frame. Kind 0 checks that a resumed session is
 * still covered and visible, kind 1 redraws after a release, kind 2 tells whether the token's
 * capture is ready.
 */
public final class SessionCallback implements Frames.Task {
    public final NativeSession session;
    /** The reply key for kinds 0 and 1, the capture token for kind 2. */
    public final String value;
    public final byte kind;

    public SessionCallback(NativeSession session, String value, byte kind) {
        this.session = session;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object view) {
        CaptureController controller = session.captureController;
        switch (kind) {
            case 0: {
                boolean intact = session.covered && session.visible && !session.suspended;
                if (!intact) {
                    session.replyError(value, "Native UI geometry changed or hidden", new JSONObject());
                }
                return intact;
            }
            case 1:
                controller.refresh();
                return Boolean.TRUE;
            default: {
                CaptureState capture = controller.captures.get(value);
                return capture != null && capture.ready && !controller.dismissedTokens.contains(value);
            }
        }
    }
}
