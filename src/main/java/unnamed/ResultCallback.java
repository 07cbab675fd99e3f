/*
 * Wraps an outcome as one boolean under a name fixed by which constructor was used, then hands it
 * to the reply.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers prepared ({"prepared": result}) or painted ({"painted": result}) once the result is known. */
public final class ResultCallback implements Frames.Task {
    public final ReplyCallback reply;
    public final NativeSession session;
    private final String name;

    public ResultCallback(NativeSession session, String token, ReplyCallback reply) {
        this.session = session;
        this.reply = reply;
        this.name = "prepared";
    }

    public ResultCallback(ReplyCallback reply, NativeSession session, String key) {
        this.reply = reply;
        this.session = session;
        this.name = "painted";
    }

    @Override
    public Object invoke(Object result) {
        try {
            // Anything but Boolean.TRUE answers false, null included, so a null result gives
            // {"painted": false}.
            reply.invoke(new JSONObject().put(name, Boolean.TRUE.equals(result)));
        } catch (JSONException e) {
            // A failed put is reported under the reply's key instead.
            session.replyError(reply.key, e.toString(), new JSONObject());
        }
        return null;
    }
}
