/*
 * Adapts one object to many callback roles: the byte kind fixed at construction decides how target
 * is cast and used, so each instance serves a single role. Simple roles forward straight to the
 * target. These include sending an event value, granting or denying a WebView permission request,
 * checking queued or running state, applying window insets, closing a stream, and firing a
 * response-started callback. Object creation either invokes a no-argument constructor or hands a
 * class to an allocator. The largest role handles posted web messages. Kind 7 passes main-frame
 * payloads to a plugin bridge. Any other kind parses a JSON envelope, finds the native session
 * keyed by the channel prefix, and runs one requested action against that session and its capture
 * controller, answering through a shared reply callback.
 */
package unnamed;

import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpResult;

import com.getcapacitor.plugin.SystemBars;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared implementation of several callbacks; {@code kind} selects the behaviour for {@code target}.
 */
public final class MultiTargetAdapter implements Handler, Callback, StateQuery, InstanceFactory, InsetsListener, TaskHook,
        PostMessageListener, WebViewCompat.WebViewStartUpCallback, IoTask {
    /**
     * Selects which role this instance plays. Only createInstance, onPostMessage and run branch on
     * it; the other callbacks ignore it and assume target already has the right type.
     */
    public final byte kind;
    /**
     * The object each role works on. Its runtime type must match the role picked by kind, because
     * every method casts it without an instanceof check.
     */
    public final Object target;

    /**
     * Stores the pair as given. Nothing checks that target fits kind, so a mismatch only shows up
     * as a ClassCastException when the matching callback fires.
     */
    public MultiTargetAdapter(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Forwards only the payload's value to the event sink and leaves the remaining three send
     * arguments null.
     */
    @Override
    public void handle(EventPayload payload) {
        ((EventSink) this.target).send(payload.value, null, null, null);
    }

    /**
     * Grants exactly the resources the request asked for when granted is true, otherwise denies
     * the whole request. The Boolean is unboxed, so a null argument throws a NullPointerException
     * before either branch runs.
     */
    @Override
    public void resolvePermission(Boolean granted) {
        PermissionRequest request = (PermissionRequest) this.target;
        if (granted) {
            request.grant(request.getResources());
            return;
        }
        request.deny();
    }

    /**
     * Reports pending work when the target state is either queued or already running; both flags
     * false means idle.
     */
    @Override
    public boolean hasPendingState() {
        PendingState state = (PendingState) this.target;
        return state.queued || state.running;
    }

    @Override
    public Object createInstance() {
        // Kind 2 holds a Constructor to invoke directly. Every other kind holds a Class that is
        // handed to the allocator instead.
        switch (this.kind) {
            case 2: {
                Constructor constructor = (Constructor) this.target;
                Object instance = null;
                try {
                    // If one of the exceptions below is caught and reporting returns normally,
                    // instance keeps its null value and null is what this method returns.
                    instance = constructor.newInstance();
                } catch (InstantiationException e) {
                    // A failed instantiation, for example of an abstract type, is wrapped in a
                    // RuntimeException whose message names the constructor.
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                            + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // Reports the exception the constructor body itself threw, unwrapped through
                    // getCause, rather than the reflection wrapper around it.
                    ErrorReporter.report("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                            + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    // Access failures are reported with the IllegalAccessException itself, not its
                    // cause.
                    ErrorReporter.report(
                            "Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                            e);
                }
                return instance;
            }
            default: {
                Class type = (Class) this.target;
                try {
                    // Types reaching this branch are built by the allocator. Any exception it
                    // raises becomes a RuntimeException that names the type and suggests
                    // registering a creator or adapter.
                    return UnsafeAllocator.INSTANCE.newInstance(type);
                } catch (Exception e) {
                    throw new RuntimeException(
                            "Unable to create instance of "
                                    + type
                                    + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                            e);
                }
            }
        }
    }

    @Override
    public WindowInsetsState applyWindowInsets(View view, WindowInsetsState insets) {
        // Hands inset handling to the system bars object and returns whatever insets it produces
        // for this view.
        return SystemBars.c((SystemBars) this.target, view, insets);
    }

    @Override
    public void onPostMessage(WebView view, RequestWrapper message, Uri sourceOrigin, boolean isMainFrame,
            ReplyProxy replyProxy) throws JSONException {
        // Kind 7 routes to a plugin bridge. Any other kind treats target as a map from channel
        // prefix to weak references of native sessions.
        switch (this.kind) {
            case 7: {
                PluginBridge bridge = (PluginBridge) this.target;
                // Only main-frame messages reach the bridge. The reply proxy is stored after the
                // payload is posted, replacing any proxy kept from an earlier message.
                if (isMainFrame) {
                    bridge.postMessage(message.getPayload());
                    bridge.replyProxy = replyProxy;
                } else {
                    // Sub-frame messages are logged and dropped, and the sender gets no reply.
                    LogUtil.log("Plugin execution is allowed in Main Frame only");
                }
                return;
            }
            default: {
                // Compared against session.mode in several actions to choose between the view-mode
                // path and the capture path.
                PresentationMode viewMode = PresentationMode.VIEW;
                LinkedHashMap sessions = (LinkedHashMap) this.target;
                // Messages from sub-frames end here silently, before any parsing.
                if (!isMainFrame) {
                    return;
                }

                Object parsed;
                // A null payload is parsed as empty text. Any exception during parsing is kept as
                // a FailureResult instead of propagating out of the callback.
                try {
                    String data = message.getPayload();
                    parsed = new JSONObject(data == null ? "" : data);
                } catch (Throwable e) {
                    parsed = new FailureResult(e);
                }

                // Turns a parse failure back into null, so the single check below covers malformed
                // JSON.
                JSONObject envelope = (JSONObject) (parsed instanceof FailureResult ? null : parsed);
                if (envelope == null) {
                    return;
                }

                String channel = envelope.optString("key");
                // The session is looked up by the prefix that prefixBefore cuts from key at ":".
                // An unknown prefix ends handling without a reply.
                Reference reference = (WeakReference) sessions.get(StringExtensions.prefixBefore(channel, ":"));
                if (reference == null) {
                    return;
                }

                // The reference is weak, so a collected session yields null. Collected or disposed
                // sessions get no reply.
                NativeSession session = (NativeSession) reference.get();
                if (session == null || session.disposed) {
                    return;
                }

                // Empty by default. Only the cover action replaces it with the views recorded for
                // a token; prepare passes it on still empty.
                Map targets = Collections.EMPTY_MAP;
                if (session.disposed) {
                    return;
                }

                String key = envelope.optString("key");
                // The key must begin with this session's own channel id followed by a colon,
                // otherwise the message is ignored.
                if (!StringMatching.startsWith(false, key, session.channelId + ":")) {
                    return;
                }

                // The second colon-separated field of key is taken as the page id, with at most 6
                // parts split off. For example "ch:page7:x" gives "page7", and a key with no colon
                // gives null.
                List keyParts = StringExtensions.split(key, new String[]{":"}, 6);
                String pageId = (String) (1 < keyParts.size() ? keyParts.get(1) : null);
                // A different page id drops all per-page state. The generation and controller
                // epoch are both incremented, view and capture state is cleared, the controller's
                // active flag returns to the session default, and the shown, covered and frame
                // maps are emptied before the new page id is stored.
                if (!Objects.equals(session.pageId, pageId)) {
                    session.generation += 1L;
                    session.resetViewState();
                    session.activeToken = null;
                    session.placementToken = null;
                    CaptureController controller = session.captureController;
                    controller.clearCaptures();
                    boolean active = session.defaultActive;
                    // The thread check precedes the writes to the controller's active flag and
                    // epoch.
                    CaptureController.checkMainThread();
                    controller.active = active;
                    controller.epoch += 1L;
                    session.shownTokens.clear();
                    session.coveredViews.clear();
                    session.viewFrames.clear();
                    session.pageId = pageId;
                }

                // Envelopes without a request object end here with no reply, after any page change
                // above has already been applied.
                JSONObject request = envelope.optJSONObject("request");
                if (request == null) {
                    return;
                }

                String token = request.optString("token");
                // One reply callback, bound to the session, page id and key, answers whichever
                // action runs below.
                ReplyCallback reply = new ReplyCallback(session, pageId, key, (byte) 1);
                String action = request.optString("action");
                if (action != null) {
                    String fallbackDestination = "none";
                    // Switches on hashCode and then confirms with equals. Each case label is the
                    // hash of one action name, and a hash match with a different string breaks out
                    // to the empty reply at the end.
                    switch (action.hashCode()) {
                        case -1429847026: {
                            if (!action.equals("destination")) {
                                break;
                            }

                            // Only "native", "web" or "none" are accepted. Any other value leaves
                            // the stored destination and its resolved flag unchanged, but the
                            // sender still gets an empty reply.
                            String destination = request.optString("destination");
                            if (!SetBuilder.setOf(new String[]{"native", "web", "none"}).contains(destination)) {
                                destination = null;
                            }

                            if (destination != null) {
                                session.destination = destination;
                                session.destinationResolved = true;
                            }

                            reply.invoke(new JSONObject());
                            return;
                        }
                        case -1361636432: {
                            if (!action.equals("change")) {
                                break;
                            }

                            CaptureController controller = session.captureController;
                            // The owner is passed only when the key is present, so a request
                            // without captureOwner sets it to null. retainPending defaults to
                            // false when missing.
                            String owner = request.optString("captureOwner");
                            controller.setCaptureOwner(request.has("captureOwner") ? owner : null,
                                    request.optBoolean("retainPending"));
                            reply.invoke(new JSONObject());
                            return;
                        }
                        case -1279552451: {
                            if (!action.equals("prepared")) {
                                break;
                            }

                            // No reply is sent here. ResultCallback answers once the frame
                            // scheduler has finished with the web view.
                            session.frameScheduler.invoke(session.webView, new SessionCallback(session, token, (byte) 2),
                                    new ResultCallback(session, token, reply));
                            return;
                        }
                        case -934426579: {
                            if (!action.equals("resume")) {
                                break;
                            }

                            // Resuming needs the session to be covered and not suspended.
                            // Otherwise it answers with a geometry error, after the generation has
                            // already been bumped.
                            session.generation += 1L;
                            if (session.covered && !session.suspended) {
                                session.resetViewState();
                                session.captureController.refresh();
                                CaptureController.checkMainThread();
                                // The reply is handed to runAfterUpdate rather than sent
                                // immediately.
                                session.runAfterUpdate(new ReplyAdapter(reply, (byte) 0),
                                        new SessionCallback(session, key, (byte) 0));
                                return;
                            }

                            session.replyError(key, "Native UI geometry changed or hidden", new JSONObject());
                            return;
                        }
                        case -823812830: {
                            if (!action.equals("values")) {
                                break;
                            }

                            // The normal reply carries an empty values object. If building it
                            // throws, an error reply uses the exception message, or a default text
                            // when that message is null.
                            try {
                                JSONObject result = new JSONObject().put("values", new JSONObject());
                                reply.invoke(result);
                                return;
                            } catch (Exception e) {
                                JSONObject details = new JSONObject();
                                String errorMessage = e.getMessage();
                                session.replyError(key, errorMessage == null ? "Cannot read native values" : errorMessage,
                                        details);
                                return;
                            }
                        }
                        case -801413763: {
                            if (!action.equals("painted")) {
                                break;
                            }

                            // In VIEW mode painting needs no check and is acknowledged at once.
                            if (session.mode == viewMode) {
                                reply.invoke(new JSONObject());
                                return;
                            }

                            CaptureController controller = session.captureController;
                            WebView webView = session.webView;
                            ResultCallback onPainted = new ResultCallback(reply, session, key);
                            CaptureController.checkMainThread();
                            // A token the controller has dismissed answers false without waiting
                            // for a draw.
                            if (controller.dismissedTokens.contains(token)) {
                                onPainted.invoke(Boolean.FALSE);
                                return;
                            }

                            CaptureState capture = controller.currentCapture;
                            // When the current capture belongs to this token and is ready, the
                            // answer waits for the web view's next draw. Any other case answers
                            // true immediately.
                            if (capture != null && capture.token.equals(token) && capture.ready) {
                                Frames.afterDraw(new BoundTask(controller, capture, (byte) 2),
                                        new CompletionTask(onPainted, controller, token, capture, webView, (byte) 1), webView);
                                return;
                            }

                            onPainted.invoke(Boolean.TRUE);
                            return;
                        }
                        case -336625770: {
                            if (!action.equals("restored")) {
                                break;
                            }

                            CaptureController controller = session.captureController;
                            // Marks the token restored, passing false as the second flag, and
                            // acknowledges without waiting.
                            controller.markRestored(token, false);
                            reply.invoke(new JSONObject());
                            return;
                        }
                        case -318370553: {
                            if (!action.equals("prepare")) {
                                break;
                            }

                            JSONArray idArray = request.optJSONArray("ids");
                            List ids;
                            // Copies the ids array into a list by index, from 0 up to its length
                            // exclusive. A missing array gives an empty list, which makes the
                            // capture check below fail.
                            if (idArray != null) {
                                IndexRange range = Ranges.until(0, idArray.length());
                                ArrayList collected = new ArrayList<>(Sizes.sizeOf(range));
                                ids = collected;
                                Iterator iterator = range.iterator();
                                while (true) {
                                    IndexIterator indices = (IndexIterator) iterator;
                                    if (!indices.hasMore) {
                                        break;
                                    }

                                    collected.add(idArray.optString(indices.nextInt()));
                                }
                            } else {
                                ids = Collections.EMPTY_LIST;
                            }

                            Map currentViews = session.currentViews();
                            // Keeps only current views whose id was requested, in the iteration
                            // order of the current-views map.
                            LinkedHashMap selected = new LinkedHashMap<>();
                            for (Map.Entry entry : (Set<Map.Entry>) currentViews.entrySet()) {
                                if (ids.contains(entry.getKey())) {
                                    selected.put(entry.getKey(), entry.getValue());
                                }
                            }

                            // Capture goes ahead only when the session is visible and enabled, at
                            // least one id was sent, and every id matched a current view. For
                            // example, ids [a, b] with only a on screen gives sizes 2 and 1, so
                            // the plain empty reply is sent. Duplicate ids such as [a, a] also
                            // fail, since the selected map holds a once.
                            if (session.visible && session.enabledCheck.invoke() && !ids.isEmpty()
                                    && selected.size() == ids.size()) {
                                Iterable views = selected.values();
                                // Scrolling must stop before capture when any selected view lies
                                // inside the web view. The flag is written back into the request
                                // so the later read sees it.
                                boolean stopScroll = false;
                                if (!(views instanceof Collection) || !((Collection) views).isEmpty()) {
                                    for (Object item : views) {
                                        View selectedView = (View) item;
                                        if (Views.isInside(selectedView, session.webView)) {
                                            stopScroll = true;
                                            break;
                                        }
                                    }
                                }

                                request.put("stopScrollBeforeCapture", stopScroll);
                                CaptureController controller = session.captureController;
                                Window window = session.window;
                                WebView webView = session.webView;
                                BoundTask onCaptured = new BoundTask(session, selected, (byte) 1);
                                ViewsTask onPrepare = new ViewsTask(selected, (byte) 0);
                                ViewsTask onRestore;
                                // A restore task is built only in VIEW mode; other modes pass null
                                // to the capture tasks.
                                if (session.mode == viewMode) {
                                    onRestore = new ViewsTask(selected, (byte) 1);
                                } else {
                                    onRestore = null;
                                }

                                PrepareCallback onDone = new PrepareCallback(reply, session, selected, request, (byte) 1);
                                LinkedHashMap pending = controller.pendingCaptures;
                                String captureId = request.optString("captureID");
                                // A capture id is used only when it is non-empty and the
                                // controller is attached to this session's window. Otherwise the
                                // capture runs without a pending record.
                                if (captureId.length() <= 0 || controller.attachedWindow != window) {
                                    captureId = null;
                                }

                                PendingCapture capture;
                                if (captureId != null) {
                                    String owner = request.optString("captureOwner");
                                    capture = new PendingCapture(controller.sessionId, captureId, owner);
                                } else {
                                    capture = null;
                                }

                                // A pending capture takes ownership and is registered under its
                                // id, replacing any earlier entry with that id. It also gets the
                                // prepare action and, when scrolling must stop, a stop-scroll
                                // action on the web view.
                                if (capture != null) {
                                    String id = capture.id;
                                    controller.setCaptureOwner(id, false);
                                    pending.put(id, capture);
                                    capture.onPrepare = new WrappedAction(onPrepare, (byte) 5);
                                    if (request.optBoolean("stopScrollBeforeCapture")) {
                                        capture.onStopScroll = new WrappedAction(webView, (byte) 6);
                                    }

                                    // Notifies the status listener, if one is set, of the current
                                    // active flag and the fixed preinteraction policy.
                                    StatusListener listener = controller.statusListener;
                                    if (listener != null) {
                                        JSONObject status = new JSONObject()
                                                .put("active", controller.active)
                                                .put("capturePolicy", "preinteraction")
                                                .put("prepareDuringInteraction", true);
                                        listener.invoke(status);
                                    }
                                }

                                // A missing viewportWidth comes back as NaN, and a missing
                                // revision comes back as 0.
                                double viewportWidth = request.optDouble("viewportWidth");
                                long revision = request.optLong("revision");
                                long delay = 0L;
                                long requestedDelay = request.optLong("captureDelayMs", 0L);
                                // Negative capture delays are replaced by 0, so for example -50
                                // becomes 0 while 120 is kept.
                                if (requestedDelay >= 0L) {
                                    delay = requestedDelay;
                                }

                                CaptureController.checkMainThread();
                                // Starts only if the controller is open and either a pending
                                // capture exists or the controller is neither busy nor active. The
                                // viewport width must also be positive and finite, and the web
                                // view must have a laid-out width. A NaN width passes the first
                                // test but fails the finite check.
                                if (!controller.closed && (capture != null || !controller.busy && !controller.active)
                                        && !(viewportWidth <= 0.0)
                                        && Math.abs(viewportWidth) <= Double.MAX_VALUE
                                        && webView.getWidth() > 0) {
                                    // Without a pending record the controller itself is marked
                                    // busy, which blocks the next unrecorded capture at the check
                                    // above.
                                    if (capture == null) {
                                        controller.busy = true;
                                    }

                                    // The epoch and start time are snapshotted for the task. The
                                    // cancel flag and attempt counter are shared between the task
                                    // and the cancel and resume hooks.
                                    long epoch = controller.epoch;
                                    long startedAt = SystemClock.uptimeMillis();
                                    FlagRef cancelled = new FlagRef();
                                    ValueRef attempts = new ValueRef();
                                    if (capture != null) {
                                        capture.onCancel = new CancelTask(cancelled, capture, controller, onDone, (byte) 4);
                                    }

                                    // The task reference is created empty and filled after the
                                    // task is built, so the resume hook and completion task made
                                    // earlier can reach it.
                                    TaskRef taskRef = new TaskRef();
                                    if (capture != null) {
                                        capture.onResume = new ResumeTask(attempts, capture, webView, controller, cancelled,
                                                epoch, onCaptured, window, viewportWidth, onRestore, revision, onDone, taskRef);
                                    }

                                    CaptureTask task = new CaptureTask(
                                            cancelled,
                                            capture,
                                            controller,
                                            startedAt,
                                            delay,
                                            onCaptured,
                                            taskRef,
                                            epoch,
                                            onDone,
                                            attempts,
                                            webView,
                                            window,
                                            viewportWidth,
                                            onRestore,
                                            revision
                                    );
                                    taskRef.value = task;
                                    // Unrecorded captures start after the web view's next draw.
                                    // Recorded ones start at once with the empty targets map and a
                                    // starting count of 0.
                                    if (capture == null) {
                                        Frames.afterDraw(new PendingTask(controller, cancelled, capture, epoch),
                                                new CompletionTask(taskRef, cancelled, capture, controller, onDone, (byte) 2),
                                                webView);
                                        return;
                                    }

                                    task.invoke(targets, 0);
                                    return;
                                }

                                // When capture cannot start, the pending record is removed only if
                                // it is still the one registered under its id. Completion then
                                // runs with an empty result.
                                if (capture != null) {
                                    String id = capture.id;
                                    if (pending.get(id) == capture) {
                                        pending.remove(id);
                                    }
                                }

                                onDone.invoke(new JSONObject());
                                return;
                            }

                            // Failing any precondition of the prepare check still gets a plain
                            // empty reply.
                            reply.invoke(new JSONObject());
                            return;
                        }
                        case 94852023: {
                            LinkedHashMap parsedParts = null;
                            if (!action.equals("cover")) {
                                break;
                            }

                            // Bumps the generation and keeps the new value, which the pending task
                            // below is built with.
                            long generation = session.generation += 1L;
                            // Uses the views covered earlier for this token. With none recorded,
                            // targets stays empty and matching fails.
                            Map covered = session.coveredViews.get(token);
                            if (covered != null) {
                                targets = covered;
                            }

                            Map currentViews = session.currentViews();
                            // Covering only proceeds while every tracked view is still the one on screen.
                            boolean matches = false;
                            if (session.visible && session.enabledCheck.invoke() && !targets.isEmpty()) {
                                matches = true;
                                for (Map.Entry entry : (Set<Map.Entry>) targets.entrySet()) {
                                    String viewId = (String) entry.getKey();
                                    View trackedView = (View) entry.getValue();
                                    if (currentViews.get(viewId) != trackedView) {
                                        matches = false;
                                        break;
                                    }
                                }
                            }

                            // Parts are parsed only when sent. Parts that are present but
                            // unparsable answer shown false before covered is set.
                            if (request.has("parts")) {
                                parsedParts = session.captureController.parseParts(request, session.webView);
                            }

                            if (request.has("parts") && parsedParts == null) {
                                reply.invoke(new JSONObject().put("shown", false));
                                return;
                            }

                            // Set even when nothing ends up shown.
                            session.covered = true;
                            // In VIEW mode with matching views, a token already shown is shown
                            // again at once. Otherwise showing is scheduled with the frame
                            // scheduler, and CompletionTask sends the reply.
                            if (session.mode == viewMode && matches) {
                                if (session.shownTokens.contains(token)) {
                                    reply.invoke(new JSONObject().put("shown", NativeSession.showCovered(session, token, targets)));
                                    return;
                                }

                                PendingTask pendingTask = new PendingTask(session, generation, token, targets);
                                session.frameScheduler.invoke(session.webView, pendingTask,
                                        new CompletionTask(pendingTask, session, token, reply, targets, (byte) 0));
                                return;
                            }

                            JSONObject result = new JSONObject();
                            boolean shown;
                            // On the capture path, any earlier dismissal of the token is cleared
                            // before showing. The views are tracked only if show succeeds, and any
                            // failure reports shown false.
                            if (matches) {
                                CaptureController controller = session.captureController;
                                Window window = session.window;
                                WebView webView = session.webView;
                                List views = Lists.toList(targets.values());
                                CaptureController.checkMainThread();
                                controller.dismissedTokens.remove(token);
                                if (controller.show(token, window, webView, parsedParts, true)) {
                                    controller.trackViews(token, views);
                                    shown = true;
                                } else {
                                    shown = false;
                                }
                            } else {
                                shown = false;
                            }

                            reply.invoke(result.put("shown", shown));
                            return;
                        }
                        case 108404047: {
                            if (!action.equals("reset")) {
                                break;
                            }

                            // When the session is visible and not suspended, the placement is
                            // applied first. If applyPlacement fails, nothing further is done here
                            // and state is not cleared.
                            session.generation += 1L;
                            if (!session.suspended && session.visible
                                    && !NativeSession.applyPlacement(session, request, token, key)) {
                                return;
                            }

                            // The clearing matches the page-change branch near the top, except
                            // that the page id stays as it is.
                            session.resetViewState();
                            session.activeToken = null;
                            session.placementToken = null;
                            CaptureController controller = session.captureController;
                            controller.clearCaptures();
                            boolean active = session.defaultActive;
                            CaptureController.checkMainThread();
                            controller.active = active;
                            controller.epoch += 1L;
                            session.shownTokens.clear();
                            session.coveredViews.clear();
                            session.viewFrames.clear();
                            reply.invoke(new JSONObject());
                            return;
                        }
                        case 110621003: {
                            if (!action.equals("track")) {
                                break;
                            }

                            // A gesture is kept only for a positive finite viewport width;
                            // otherwise the stored gesture is cleared to null.
                            double viewportWidth = request.optDouble("viewportWidth");
                            JSONObject gesture;
                            if (Math.abs(viewportWidth) <= Double.MAX_VALUE && viewportWidth > 0.0) {
                                gesture = request.optJSONObject("gesture");
                            } else {
                                gesture = null;
                            }

                            session.gesture = gesture;
                            if (gesture != null) {
                                // Scale maps viewport units to web view pixels. A web view width
                                // of 1080 and a viewportWidth of 360 give 3.0, and it is left
                                // unchanged when no gesture is stored.
                                session.scale = (float) (session.webView.getWidth() / viewportWidth);
                            }

                            // The reply reports tracked as false whether or not a gesture was
                            // stored.
                            reply.invoke(new JSONObject().put("tracked", false));
                            return;
                        }
                        case 951351530: {
                            if (!action.equals("connect")) {
                                break;
                            }

                            if (!session.destinationResolved) {
                                // Any visible native view makes the native side the destination.
                                Iterable views = session.currentViews().values();
                                if (!(views instanceof Collection) || !((Collection) views).isEmpty()) {
                                    for (Object item : views) {
                                        if (((View) item).getVisibility() == View.VISIBLE) {
                                            fallbackDestination = "native";
                                            break;
                                        }
                                    }
                                }

                                // Resolved once per session, so later connects reuse the stored
                                // destination until a destination action changes it.
                                session.destination = fallbackDestination;
                                session.destinationResolved = true;
                            }

                            JSONObject result = new JSONObject();
                            // A forced destination overrides the stored one in the reply without
                            // replacing it.
                            String forced = session.forcedDestination;
                            reply.invoke(result.put("destination", forced == null ? session.destination : forced));
                            return;
                        }
                        case 1090594823: {
                            if (!action.equals("release")) {
                                break;
                            }

                            // Release matches only when the token is still showing, has covered
                            // views, and each covered view is still the current view for its id.
                            Map covered = session.coveredViews.get(token);
                            boolean matches = false;
                            if (covered != null) {
                                Map currentViews = session.currentViews();
                                CaptureController controller = session.captureController;
                                if (controller.isShowing(token) && !covered.isEmpty()) {
                                    matches = true;
                                    for (Map.Entry entry : (Set<Map.Entry>) covered.entrySet()) {
                                        String viewId = (String) entry.getKey();
                                        View trackedView = (View) entry.getValue();
                                        if (currentViews.get(viewId) != trackedView) {
                                            matches = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (matches) {
                                // If this token holds the placement, a release without a placement
                                // object asks for one instead of releasing.
                                if (Objects.equals(session.placementToken, token)
                                        && request.optJSONObject("placement") == null) {
                                    reply.invoke(new JSONObject().put("requiresPlacement", true));
                                    return;
                                }

                                if (!NativeSession.applyPlacement(session, request, token, key)) {
                                    return;
                                }

                                session.resetViewState();
                            }

                            // Cleanup runs whether or not the views matched. The placement and
                            // active tokens are cleared only when they equal this token, and the
                            // token's covered views and frames are dropped.
                            if (Objects.equals(session.placementToken, token)) {
                                session.placementToken = null;
                            }

                            CaptureController controller = session.captureController;
                            controller.release(token);
                            session.shownTokens.remove(token);
                            if (Objects.equals(session.activeToken, token)) {
                                session.activeToken = null;
                            }

                            session.coveredViews.remove(token);
                            session.viewFrames.remove(token);
                            // Only a matched release defers its reply to runAfterUpdate; otherwise
                            // an empty reply is sent at once.
                            if (matches) {
                                session.runAfterUpdate(new ReplyAdapter(reply, (byte) 1),
                                        new SessionCallback(session, key, (byte) 1));
                                return;
                            }

                            reply.invoke(new JSONObject());
                            return;
                        }
                        case 1097519758: {
                            if (!action.equals("restore")) {
                                break;
                            }

                            // Restore clears covered first. Only a visible, unsuspended session
                            // tries to show again; otherwise the answer is shown false.
                            session.generation += 1L;
                            session.covered = false;
                            if (!session.suspended && session.visible) {
                                LinkedHashMap parsedParts = session.captureController.parseParts(request, session.webView);
                                // Unparsable parts answer shown false before any placement is
                                // applied.
                                if (parsedParts == null) {
                                    reply.invoke(new JSONObject().put("shown", false));
                                    return;
                                }

                                if (!NativeSession.applyPlacement(session, request, token, key)) {
                                    return;
                                }

                                session.resetViewState();
                                Map currentViews = session.currentViews();
                                // Each part must map to the same view that was covered under this
                                // token, with a saved frame record. Its view and web sizes must
                                // also both be within 0.1 of the recorded ones. Only such parts
                                // reach continue; every other path answers shown false.
                                for (Map.Entry entry : (Set<Map.Entry>) parsedParts.entrySet()) {
                                    String partId = (String) entry.getKey();
                                    RectF partFrame = (RectF) entry.getValue();
                                    View partView = (View) currentViews.get(partId);
                                    Map frames = session.viewFrames.get(token);
                                    FrameRecord record;
                                    if (frames != null) {
                                        record = (FrameRecord) frames.get(partId);
                                    } else {
                                        record = null;
                                    }

                                    if (partView != null) {
                                        Map coveredForToken = session.coveredViews.get(token);
                                        if ((coveredForToken != null ? coveredForToken.get(partId) : null) == partView
                                                && record != null) {
                                            // Parts whose size changed since they were covered cannot be restored in place.
                                            RectF bounds = session.boundsOf(partView);
                                            if (!(Math.abs(bounds.width() - record.viewFrame.width()) >= 0.1F)
                                                    && !(Math.abs(bounds.height() - record.viewFrame.height()) >= 0.1F)
                                                    && !(Math.abs(partFrame.width() - record.webFrame.width()) >= 0.1F)
                                                    && !(Math.abs(partFrame.height() - record.webFrame.height()) >= 0.1F)) {
                                                continue;
                                            }

                                            reply.invoke(new JSONObject().put("shown", false));
                                            return;
                                        }
                                    }

                                    reply.invoke(new JSONObject().put("shown", false));
                                    return;
                                }

                                // Without a placement handler or placement object, each part is
                                // moved back by translation. It shifts by how far the part moved
                                // in the page since it was recorded, less how far the view already
                                // sits from its recorded spot. Example: recorded view left 100,
                                // recorded web left 40, new part left 50, current bounds left 100
                                // and translation 0 give a new translationX of 10.
                                if (session.placementHandler == null || request.optJSONObject("placement") == null) {
                                    for (Map.Entry entry : (Set<Map.Entry>) parsedParts.entrySet()) {
                                        String partId = (String) entry.getKey();
                                        RectF partFrame = (RectF) entry.getValue();
                                        // The require calls cannot miss here, because the loop
                                        // above returned for any part without a current view or
                                        // frame record.
                                        View partView = (View) Maps.require(currentViews, partId);
                                        RectF bounds = session.boundsOf(partView);
                                        FrameRecord record = (FrameRecord) Maps.require(
                                                (Map) Maps.require(session.viewFrames, token), partId);
                                        float translationX = partView.getTranslationX();
                                        partView.setTranslationX(record.viewFrame.left + partFrame.left
                                                - record.webFrame.left - bounds.left + translationX);
                                        float translationY = partView.getTranslationY();
                                        partView.setTranslationY(record.viewFrame.top + partFrame.top
                                                - record.webFrame.top - bounds.top + translationY);
                                    }
                                }

                                boolean shown;
                                // Capture modes show the overlay again and covered follows its
                                // result. VIEW mode counts as shown, since the views were moved
                                // back above.
                                if (session.mode != viewMode) {
                                    CaptureController controller = session.captureController;
                                    shown = controller.show(token, session.window, session.webView, parsedParts, false);
                                } else {
                                    shown = true;
                                }

                                session.covered = shown;
                                reply.invoke(new JSONObject().put("shown", session.covered));
                                return;
                            }

                            reply.invoke(new JSONObject().put("shown", false));
                            return;
                        }
                        case 1941332754: {
                            if (!action.equals("visibility")) {
                                break;
                            }

                            session.generation += 1L;
                            boolean visible;
                            // Suspended sessions are treated as invisible whatever the request
                            // says.
                            if (request.optBoolean("visible") && !session.suspended) {
                                visible = true;
                            } else {
                                visible = false;
                            }

                            session.visible = visible;
                            // Becoming visible applies the placement first; a failure returns
                            // before any views are unhidden. Hiding stops tracking, bumps the
                            // controller epoch, then cancels and refreshes the controller.
                            if (visible) {
                                if (!NativeSession.applyPlacement(session, request, token, key)) {
                                    return;
                                }

                                session.resetViewState();
                                session.captureController.refresh();
                            } else {
                                session.tracking = false;
                                CaptureController controller = session.captureController;
                                CaptureController.checkMainThread();
                                controller.epoch += 1L;
                                controller.cancel();
                                controller.refresh();
                            }

                            if (session.visible) {
                                // Only views still INVISIBLE are set back to VISIBLE; any other
                                // state is left alone. The set is emptied either way.
                                for (View hiddenView : session.hiddenViews) {
                                    if (hiddenView.getVisibility() == View.INVISIBLE) {
                                        hiddenView.setVisibility(View.VISIBLE);
                                    }
                                }

                                session.hiddenViews.clear();
                            } else {
                                // Collects the VISIBLE views first, then records and hides each
                                // one, so the set gains exactly the views this call hid.
                                Iterable views = session.currentViews().values();
                                ArrayList shownViews = new ArrayList<>();
                                for (Object item : views) {
                                    if (((View) item).getVisibility() == View.VISIBLE) {
                                        shownViews.add(item);
                                    }
                                }

                                int size = shownViews.size();
                                int index = 0;
                                while (index < size) {
                                    Object item = shownViews.get(index);
                                    index++;
                                    View shownView = (View) item;
                                    session.hiddenViews.add(shownView);
                                    shownView.setVisibility(View.INVISIBLE);
                                }
                            }

                            reply.invoke(new JSONObject());
                            return;
                        }
                        default:
                            break;
                    }
                }

                // Unknown actions and hash matches that fail equals fall through to this empty
                // reply.
                reply.invoke(new JSONObject());
                return;
            }
        }
    }

    @Override
    public void onSuccess(WebViewStartUpResult result) {
        // Nothing to do once startup has finished.
    }

    @Override
    public void run() throws IOException {
        // Kind 5 closes a stream. Every other kind delivers a response-started notification.
        switch (this.kind) {
            case 5:
                ((StreamHandle) this.target).close();
                return;
            default: {
                ResponseStartTask task = (ResponseStartTask) this.target;
                // The request state is read and changed through an atomic compare-and-set below,
                // so a request in any state other than 1 is left untouched.
                UrlRequestState request = task.request;
                // Only the first transition into the response-started state notifies the callback.
                if (request.state.compareAndSet(1, 4)) {
                    task.callback.onResponseStarted(request, request.responseInfo);
                }
                return;
            }
        }
    }
}
