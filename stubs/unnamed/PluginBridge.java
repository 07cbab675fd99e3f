/*
 * Stand-in for the plugin runtime's message handler, whose library can't be built here. It runs
 * the Preferences plugin (set, get, remove on the SharedPreferences store CapacitorStorage, which
 * the countdown widget reads) and answers an error for any other call. Each answer
 * {callbackId, pluginId, methodName, success, data | error} goes to the page through replyProxy
 * once postMessage has returned.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginBridge {
    public ReplyProxy replyProxy;
    private final SharedPreferences storage;
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    public PluginBridge(Context context) {
        this.storage = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** Runs one call {callbackId, pluginId, methodName, options}. */
    public void postMessage(String message) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject call = new JSONObject(message);
            answer.put("callbackId", call.optString("callbackId"))
                    .put("pluginId", call.optString("pluginId"))
                    .put("methodName", call.optString("methodName"));
            JSONObject data = run(call.optString("pluginId"), call.optString("methodName"), call.optJSONObject("options"));
            answer.put("success", true).put("data", data);
        } catch (JSONException | IllegalArgumentException e) {
            try {
                answer.put("success", false).put("error", new JSONObject().put("message", e.getMessage()));
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
        mainHandler.post(() -> replyProxy.postMessage(answer.toString()));
    }

    private JSONObject run(String pluginId, String methodName, JSONObject options) throws JSONException {
        if (!"Preferences".equals(pluginId)) {
            throw new IllegalArgumentException("\"" + pluginId + "\" plugin is not implemented on android");
        }
        String key = options == null ? null : options.optString("key", null);
        if (key == null) {
            throw new IllegalArgumentException("Must provide key");
        }
        switch (methodName) {
            case "set":
                storage.edit().putString(key, options.optString("value")).commit();
                return new JSONObject();
            case "get":
                return new JSONObject().put("value", storage.contains(key) ? storage.getString(key, null) : JSONObject.NULL);
            case "remove":
                storage.edit().remove(key).commit();
                return new JSONObject();
            default:
                throw new IllegalArgumentException("Method " + methodName + " not implemented in plugin " + pluginId);
        }
    }
}
