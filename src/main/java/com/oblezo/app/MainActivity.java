/*
 * Builds one web view with JavaScript on, routes its window insets through a SystemBars adapter,
 * opens two web message channels and answers the page's camera and microphone requests, then
 * starts the web view. One native session is made for the window and registered by its channel id
 * in sessions, which the "nativeSession" listener receives. A page's media request waits in
 * pendingRequest until the system permission result arrives, then is resolved and cleared.
 * onDestroy marks the session disposed.
 */
package com.oblezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.getcapacitor.plugin.SystemBars;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.MultiTargetAdapter;
import unnamed.NativeSession;
import unnamed.PluginBridge;
import unnamed.PresentationMode;
import unnamed.WindowInsetsState;

/**
 * The app's screen: a web view whose page posts plugin calls to "androidBridge" and native-session
 * requests to "nativeSession", with the native views of the window beside it.
 */
public class MainActivity extends Activity {
  /** How covered native views are presented: moved themselves (VIEW) or shown as captures. */
  public static PresentationMode presentationMode = PresentationMode.VIEW;

  /**
   * onRequestPermissionsResult matches this code to tell its own result from other requests.
   */
  private static final int PERMISSION_REQUEST = 1;

  /**
   * Held weakly, so the map does not keep a session alive; insertion order is kept.
   */
  public final LinkedHashMap<String, WeakReference<NativeSession>> sessions = new LinkedHashMap<>();
  public WebView webView;
  public NativeSession session;
  /**
   * Only one request is held, so a second request before the answer replaces the first.
   */
  private PermissionRequest pendingRequest;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    webView.setOnApplyWindowInsetsListener((view, insets) ->
      new MultiTargetAdapter(new SystemBars(), (byte) 0).applyWindowInsets(view, new WindowInsetsState(insets)).insets);

    session = new NativeSession("native", webView, getWindow(), presentationMode);
    // Registered before the listener is added, so the first message can already find the session.
    sessions.put(session.channelId, new WeakReference<>(session));
    WebViewCompat.addWebMessageListener(webView, "nativeSession", new MultiTargetAdapter(sessions, (byte) 0));
    WebViewCompat.addWebMessageListener(webView, "androidBridge", new MultiTargetAdapter(new PluginBridge(this), (byte) 7));

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Only video and audio capture map to permissions; a request for other resources asks for
        // an empty array.
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
          if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.CAMERA);
          if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        pendingRequest = request;
        // The answer arrives asynchronously in onRequestPermissionsResult with this same code.
        requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST);
      }
    });
    WebViewCompat.startUpWebView(new MultiTargetAdapter(null, (byte) 0));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Ignores other codes and results that come when no request is held.
    if (requestCode != PERMISSION_REQUEST || pendingRequest == null) return;
    // Only a request for the camera or microphone, all of it allowed, is granted.
    boolean granted = grantResults.length > 0;
    // For results [GRANTED, DENIED], granted goes true, then false.
    for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
    new MultiTargetAdapter(pendingRequest, (byte) 0).resolvePermission(granted);
    // Cleared so a later result cannot answer the same request again.
    pendingRequest = null;
  }

  @Override
  protected void onDestroy() {
    // Pending cover tasks check this flag and stop showing views once it is set.
    session.disposed = true;
    super.onDestroy();
  }
}
