/*
 * Stand-in for androidx.webkit.WebViewCompat, which no registry here serves: the web view's
 * start-up, a message listener per web view and name, and the two directions of posted messages,
 * page to native (postFromPage, as the page's script would) and native to page (deliverToPage,
 * kept for the page in pageMessages).
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;

import unnamed.PostMessageListener;
import unnamed.ReplyProxy;
import unnamed.RequestWrapper;

public final class WebViewCompat {
    /** Told when the web view's start-up has finished. */
    public interface WebViewStartUpCallback {
        void onSuccess(WebViewStartUpResult result);
    }

    private static final Map<WebView, Map<String, PostMessageListener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<String>> PAGE_MESSAGES = new WeakHashMap<>();

    private WebViewCompat() {
    }

    /** The web view's code is loaded in this process, so start-up has finished at once. */
    public static void startUpWebView(WebViewStartUpCallback callback) {
        callback.onSuccess(new WebViewStartUpResult());
    }

    /** Makes listener receive what the page posts to the script object jsObjectName. */
    public static void addWebMessageListener(WebView webView, String jsObjectName, PostMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, view -> new LinkedHashMap<>()).put(jsObjectName, listener);
    }

    /** The page posts message to jsObjectName from its main frame or a sub-frame. */
    public static void postFromPage(WebView webView, String jsObjectName, String message, boolean isMainFrame)
            throws JSONException {
        Map<String, PostMessageListener> listeners = LISTENERS.get(webView);
        PostMessageListener listener = listeners == null ? null : listeners.get(jsObjectName);
        if (listener == null) {
            return;
        }
        String url = webView.getUrl();
        listener.onPostMessage(webView, new RequestWrapper(message), Uri.parse(url == null ? "about:blank" : url),
                isMainFrame, new ReplyProxy(webView));
    }

    /** Hands message to the page shown in webView. */
    public static void deliverToPage(WebView webView, String message) {
        pageMessages(webView).add(message);
    }

    /** What the page has received and not yet read; the page removes what it reads. */
    public static List<String> pageMessages(WebView webView) {
        return PAGE_MESSAGES.computeIfAbsent(webView, view -> new ArrayList<>());
    }
}
