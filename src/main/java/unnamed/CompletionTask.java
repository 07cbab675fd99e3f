package unnamed;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The completion of a task run after a frame. Kind 0 answers a cover with whether it showed;
 * kind 1 answers painted, true only while the capture is current and its token not dismissed;
 * kind 2 starts the capture task once its pending check passed, or ends the prepare empty.
 */
public final class CompletionTask implements Frames.Task {
    private final Object[] parts;
    public final byte kind;

    public CompletionTask(Object a, Object b, Object c, Object d, Object e, byte kind) {
        this.parts = new Object[]{a, b, c, d, e};
        this.kind = kind;
    }

    @Override
    public Object invoke(Object result) {
        boolean passed = Boolean.TRUE.equals(result);
        switch (kind) {
            case 0:
                // (pendingTask, session, token, reply, targets)
                try {
                    ((ReplyCallback) parts[3]).invoke(new JSONObject().put("shown", passed));
                } catch (JSONException e) {
                    LogUtil.log(e.toString());
                }
                return null;
            case 1: {
                // (onPainted, controller, token, capture, webView)
                CaptureController controller = (CaptureController) parts[1];
                ((ResultCallback) parts[0]).invoke(passed && controller.currentCapture == parts[3]
                        && !controller.dismissedTokens.contains(parts[2]));
                return null;
            }
            default: {
                // (taskRef, cancelled, capture, controller, onDone)
                if (passed) {
                    ((TaskRef) parts[0]).value.invoke(Collections.EMPTY_MAP, 0);
                    return null;
                }
                ((CaptureController) parts[3]).busy = false;
                ((PrepareCallback) parts[4]).invoke(new JSONObject());
                return null;
            }
        }
    }
}
