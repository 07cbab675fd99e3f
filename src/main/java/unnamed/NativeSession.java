package unnamed;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of one web view's channel: the native views in its window (tagged with String
 * ids), what the page asked of them, and the capture controller that shows their bitmaps.
 */
public final class NativeSession {
    /** Answers whether the session may act at all. */
    public interface EnabledCheck {
        Boolean invoke();
    }

    public final String channelId;
    public final WebView webView;
    public final Window window;
    public final PresentationMode mode;
    public final CaptureController captureController;
    public final EnabledCheck enabledCheck;
    public final Frames frameScheduler = new Frames();
    public final LinkedHashSet<View> hiddenViews = new LinkedHashSet<>();
    public final Set<String> shownTokens = new LinkedHashSet<>();
    public final Map<String, Map<String, View>> coveredViews = new LinkedHashMap<>();
    public final Map<String, Map<String, FrameRecord>> viewFrames = new LinkedHashMap<>();
    public String pageId;
    public long generation;
    public boolean disposed;
    public boolean visible = true;
    public boolean suspended;
    public boolean covered;
    public boolean tracking;
    public boolean defaultActive;
    public String destination = "none";
    public boolean destinationResolved;
    public String forcedDestination;
    public String activeToken;
    public String placementToken;
    public Object placementHandler;
    public JSONObject gesture;
    public float scale = 1f;

    public NativeSession(String channelId, WebView webView, Window window, PresentationMode mode) {
        this.channelId = channelId;
        this.webView = webView;
        this.window = window;
        this.mode = mode;
        this.captureController = new CaptureController(window);
        this.enabledCheck = webView::isEnabled;
    }

    /** Forgets the gesture that the page tracked. */
    public void resetViewState() {
        tracking = false;
        gesture = null;
    }

    /** Runs sessionTask after the next layout pass, then replyTask with its result. */
    public void runAfterUpdate(Frames.Task replyTask, Frames.Task sessionTask) {
        webView.requestLayout();
        frameScheduler.invoke(webView, sessionTask, replyTask);
    }

    /** Sends the page an error answer for key. */
    public void replyError(String key, String message, JSONObject details) {
        try {
            JSONObject error = new JSONObject().put("message", message).put("details", details);
            send(new JSONObject().put("key", key).put("error", error));
        } catch (JSONException e) {
            LogUtil.log(e.toString());
        }
    }

    /** Hands an answer to the page through the web view, as a ReplyProxy does. */
    public void send(JSONObject answer) {
        new ReplyProxy(webView).postMessage(answer.toString());
    }

    /** The window's views whose tag is a String id, in tree order. */
    public Map currentViews() {
        Map<String, View> views = new LinkedHashMap<>();
        collect(window.getDecorView(), views);
        return views;
    }

    private static void collect(View view, Map<String, View> views) {
        if (view.getTag() instanceof String) {
            views.put((String) view.getTag(), view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    /** The view's bounds in window coordinates. */
    public RectF boundsOf(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** Shows the views covered under token again and marks the token shown and active. */
    public static boolean showCovered(NativeSession session, String token, Map views) {
        for (Object view : views.values()) {
            if (((View) view).getParent() == null) {
                return false;
            }
            ((View) view).setVisibility(View.VISIBLE);
        }
        session.shownTokens.add(token);
        session.activeToken = token;
        return !views.isEmpty();
    }

    /**
     * Applies the request's placement ({id: {x, y}} as translations) when it has one. A placement
     * naming a view that is not there answers the page an error and returns false.
     */
    public static boolean applyPlacement(NativeSession session, JSONObject request, String token, String key) {
        JSONObject placement = request.optJSONObject("placement");
        if (placement == null) {
            return true;
        }
        Map views = session.currentViews();
        for (Iterator<String> ids = placement.keys(); ids.hasNext(); ) {
            String id = ids.next();
            View view = (View) views.get(id);
            JSONObject spot = placement.optJSONObject(id);
            if (view == null || spot == null) {
                session.replyError(key, "Unknown native view " + id, new JSONObject());
                return false;
            }
            view.setTranslationX((float) spot.optDouble("x", view.getTranslationX()));
            view.setTranslationY((float) spot.optDouble("y", view.getTranslationY()));
        }
        session.placementToken = token;
        return true;
    }
}
