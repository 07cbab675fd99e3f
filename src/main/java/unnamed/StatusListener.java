package unnamed;

import org.json.JSONObject;

/** Told of the capture controller's status. */
public interface StatusListener {
    void invoke(JSONObject status);
}
