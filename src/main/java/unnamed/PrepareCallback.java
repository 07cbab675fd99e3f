/*
 * Finishes a prepare once the capture's answer arrives. When the answer says prepared, each
 * selected view gets two frames: a window frame from the session, and a web-view frame taken from
 * the parts the request lists or else derived. Both maps are stored under the request's token, and
 * the page is answered either way.
 */
package unnamed;

import android.graphics.RectF;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Completes a prepare: a finished capture records the token's covered views and their frames
 * (in the window, and as parts in the web view), then the page gets the result.
 */
public final class PrepareCallback implements Frames.Task {
    public final ReplyCallback reply;
    public final NativeSession session;
    public final Map selected;
    public final JSONObject request;

    public PrepareCallback(ReplyCallback reply, NativeSession session, Map selected, JSONObject request, byte kind) {
        this.reply = reply;
        this.session = session;
        this.selected = selected;
        this.request = request;
    }

    /** The token being prepared. */
    public String token() {
        return request.optString("token");
    }

    @Override
    public Object invoke(Object result) {
        if (((JSONObject) result).optBoolean("prepared")) {
            Map parts = session.captureController.parseParts(request, session.webView);
            RectF web = session.boundsOf(session.webView);
            Map<String, FrameRecord> frames = new LinkedHashMap<>();
            // A view without a listed part gets its window frame shifted by the web view's origin,
            // so window top 300 with the web view at top 24 gives 276.
            for (Map.Entry<String, View> entry : ((Map<String, View>) selected).entrySet()) {
                RectF viewFrame = session.boundsOf(entry.getValue());
                RectF webFrame = parts == null ? null : (RectF) parts.get(entry.getKey());
                if (webFrame == null) {
                    webFrame = new RectF(viewFrame);
                    webFrame.offset(-web.left, -web.top);
                }
                frames.put(entry.getKey(), new FrameRecord(viewFrame, webFrame));
            }
            // Copied, so later changes to selected don't reach the stored map.
            session.coveredViews.put(token(), new LinkedHashMap<String, View>(selected));
            session.viewFrames.put(token(), frames);
        }
        reply.invoke(result);
        return null;
    }
}
