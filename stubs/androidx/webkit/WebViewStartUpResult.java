/* Stand-in for androidx.webkit.WebViewStartUpResult, which no registry here serves: start-up's outcome. */
package androidx.webkit;

public final class WebViewStartUpResult {
}
