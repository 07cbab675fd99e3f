package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONException;

/** Receives what a page posts to native code. */
public interface PostMessageListener {
    void onPostMessage(WebView view, RequestWrapper message, Uri sourceOrigin, boolean isMainFrame, ReplyProxy replyProxy)
            throws JSONException;
}
