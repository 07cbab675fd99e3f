package com.oblezo.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's web view has no engine to take the frame that layout gives it,
 * so the frame is set as a plain view sets it, as a real web view would.
 */
@Implements(WebView.class)
public class MeasuredWebView extends ShadowWebView {
  @RealObject private WebView webView;

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
  }

  @ForType(View.class)
  interface ViewFrame {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }
}
