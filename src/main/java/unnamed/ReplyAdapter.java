package unnamed;

import org.json.JSONObject;

/** Sends the deferred answer of resume (kind 0, only when it succeeded) or release (kind 1). */
public final class ReplyAdapter implements Frames.Task {
    public final ReplyCallback reply;
    public final byte kind;

    public ReplyAdapter(ReplyCallback reply, byte kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object result) {
        if (kind == 1 || Boolean.TRUE.equals(result)) {
            reply.invoke(new JSONObject());
        }
        return null;
    }
}
