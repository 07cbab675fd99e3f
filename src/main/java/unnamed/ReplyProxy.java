package unnamed;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

/** Hands answers to the page shown in one web view. */
public final class ReplyProxy {
    private final WebView webView;

    public ReplyProxy(WebView webView) {
        this.webView = webView;
    }

    public void postMessage(String message) {
        WebViewCompat.deliverToPage(webView, message);
    }
}
