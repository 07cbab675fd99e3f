package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures native views as bitmaps and shows them as an overlay over the web view, one overlay
 * per token.
 */
public final class CaptureController {
    public final Window attachedWindow;
    public final long sessionId = System.identityHashCode(this);
    public final Set<String> dismissedTokens = new LinkedHashSet<>();
    public final LinkedHashMap<String, PendingCapture> pendingCaptures = new LinkedHashMap<>();
    public final Map<String, CaptureState> captures = new LinkedHashMap<>();
    private final Map<String, List<View>> overlays = new LinkedHashMap<>();
    private final Map<String, List> trackedViews = new LinkedHashMap<>();
    public CaptureState currentCapture;
    public StatusListener statusListener;
    public String captureOwner;
    public boolean active;
    public long epoch;
    public boolean busy;
    public boolean closed;

    public CaptureController(Window attachedWindow) {
        this.attachedWindow = attachedWindow;
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Capture state is changed on the main thread only");
        }
    }

    /** Drops every capture, overlay and pending record. */
    public void clearCaptures() {
        for (String token : new ArrayList<>(overlays.keySet())) {
            release(token);
        }
        captures.clear();
        pendingCaptures.clear();
        dismissedTokens.clear();
        currentCapture = null;
        busy = false;
    }

    /** Sets the owner; pending captures of other owners go unless retainPending. */
    public void setCaptureOwner(String owner, boolean retainPending) {
        captureOwner = owner;
        if (!retainPending) {
            pendingCaptures.keySet().removeIf(id -> !id.equals(owner));
        }
    }

    /** Redraws the overlays. */
    public void refresh() {
        for (List<View> views : overlays.values()) {
            for (View view : views) {
                view.invalidate();
            }
        }
    }

    /** Cancels every pending capture. */
    public void cancel() {
        for (PendingCapture capture : new ArrayList<>(pendingCaptures.values())) {
            if (capture.onCancel != null) {
                capture.onCancel.run();
            }
        }
        pendingCaptures.clear();
        busy = false;
    }

    /** The native views are back for token: its overlay goes and later paints answer false. */
    public void markRestored(String token, boolean keepOverlay) {
        if (!keepOverlay) {
            release(token);
        }
        dismissedTokens.add(token);
    }

    /**
     * The request's parts ([{id, x, y, w, h}] in page units) as id → frame in web view pixels,
     * scaled by the web view's width over viewportWidth; null when a part is unreadable.
     */
    public LinkedHashMap parseParts(JSONObject request, WebView webView) {
        LinkedHashMap<String, RectF> parts = new LinkedHashMap<>();
        JSONArray list = request.optJSONArray("parts");
        if (list == null) {
            return request.has("parts") ? null : parts;
        }
        double viewportWidth = request.optDouble("viewportWidth");
        float scale = viewportWidth > 0 && webView.getWidth() > 0 ? (float) (webView.getWidth() / viewportWidth) : 1f;
        for (int i = 0; i < list.length(); i++) {
            JSONObject part = list.optJSONObject(i);
            if (part == null || part.optString("id").isEmpty()) {
                return null;
            }
            double x = part.optDouble("x");
            double y = part.optDouble("y");
            double w = part.optDouble("w");
            double h = part.optDouble("h");
            if (Double.isNaN(x + y + w + h) || w < 0 || h < 0) {
                return null;
            }
            parts.put(part.optString("id"), new RectF((float) x * scale, (float) y * scale,
                    (float) (x + w) * scale, (float) (y + h) * scale));
        }
        return parts;
    }

    /** Shows token's captured bitmaps over the web view at the parts' frames (all parts when null). */
    public boolean show(String token, Window window, WebView webView, Map parts, boolean replace) {
        CaptureState capture = captures.get(token);
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (capture == null || parent == null || window != attachedWindow) {
            return false;
        }
        if (replace || !overlays.containsKey(token)) {
            release(token);
            captures.put(token, capture);
        }
        List<View> shown = overlays.computeIfAbsent(token, t -> new ArrayList<>());
        for (Map.Entry<String, Bitmap> entry : capture.bitmaps.entrySet()) {
            RectF frame = parts == null ? null : (RectF) parts.get(entry.getKey());
            if (frame == null) {
                continue;
            }
            ImageView image = new ImageView(webView.getContext());
            image.setImageBitmap(entry.getValue());
            parent.addView(image, new ViewGroup.LayoutParams(Math.round(frame.width()), Math.round(frame.height())));
            image.setX(webView.getX() + frame.left);
            image.setY(webView.getY() + frame.top);
            shown.add(image);
        }
        return !shown.isEmpty();
    }

    /** Hides the native views that token's overlay now stands for. */
    public void trackViews(String token, List views) {
        trackedViews.put(token, views);
        for (Object view : views) {
            ((View) view).setVisibility(View.INVISIBLE);
        }
    }

    public boolean isShowing(String token) {
        return overlays.containsKey(token);
    }

    /** Removes token's overlay and shows its tracked views again. */
    public void release(String token) {
        List<View> shown = overlays.remove(token);
        if (shown != null) {
            for (View view : shown) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        List tracked = trackedViews.remove(token);
        if (tracked != null) {
            for (Object view : tracked) {
                ((View) view).setVisibility(View.VISIBLE);
            }
        }
    }
}
