package unnamed;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers the page for one key, while the session still shows the page it was made for. */
public final class ReplyCallback implements Frames.Task {
    public final NativeSession session;
    public final String pageId;
    public final String key;

    public ReplyCallback(NativeSession session, String pageId, String key, byte kind) {
        this.session = session;
        this.pageId = pageId;
        this.key = key;
    }

    @Override
    public Object invoke(Object result) {
        // A disposed session or a page that has changed since the request gets no answer.
        if (session.disposed || !Objects.equals(session.pageId, pageId)) {
            return null;
        }
        try {
            session.send(new JSONObject().put("key", key).put("result", result));
        } catch (JSONException e) {
            LogUtil.log(e.toString());
        }
        return null;
    }
}
