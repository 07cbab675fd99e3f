/*
 * Starts MainActivity with a tagged 300×150 card at (10, 300) beside the web view, then posts
 * bridge and session messages as the page does and checks the answers and the state they leave.
 * Each post runs the main looper, delayed tasks included, then takes and clears the collected
 * answers, so every list holds only that message's replies. Session requests use the key
 * native:page1, and parts describes the card at its real place so that prepare, cover and restore
 * can match it.
 */
package com.oblezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PresentationMode;

/** The started app, with the page's messages posted as the page posts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MeasuredWebView.class)
public class MainActivityTest {
  private MainActivity activity;
  /**
   * The native view whose tag "card" the session requests name.
   */
  private View card;

  private void start(PresentationMode mode) {
    // The mode is static; it is set before the activity is built and reset after each test.
    MainActivity.presentationMode = mode;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    card = new View(activity);
    card.setTag("card");
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 150);
    params.leftMargin = 10;
    params.topMargin = 300;
    activity.addContentView(card, params);
    // Idling lays the card out so it has bounds before any request.
    ShadowLooper.idleMainLooper();
  }

  @After
  public void resetMode() {
    MainActivity.presentationMode = PresentationMode.VIEW;
  }

  private List<JSONObject> post(String name, String data, boolean mainFrame) throws Exception {
    WebViewCompat.postFromPage(activity.webView, name, data, mainFrame);
    ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    List<JSONObject> answers = new ArrayList<>();
    // Every answer must be JSON; parsing throws otherwise.
    for (String answer : WebViewCompat.pageMessages(activity.webView)) answers.add(new JSONObject(answer));
    WebViewCompat.pageMessages(activity.webView).clear();
    return answers;
  }

  /** Posts one session request on page1 and returns its only answer. */
  private JSONObject ask(String request) throws Exception {
    List<JSONObject> answers = post("nativeSession", "{\"key\":\"native:page1\",\"request\":" + request + "}", true);
    // Exactly one answer is required, so a dropped or doubled reply fails the test.
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  private static String parts(int y) {
    // Matches the card's layout of x 10, width 300 and height 150; only y varies.
    return "\"viewportWidth\":320,\"parts\":[{\"id\":\"card\",\"x\":10,\"y\":" + y + ",\"w\":300,\"h\":150}]";
  }

  private int overlays() {
    ViewGroup content = (ViewGroup) activity.webView.getParent();
    int count = 0;
    // Counts image views among the web view's siblings, where capture overlays appear.
    for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof ImageView) count++;
    return count;
  }

  @Test
  public void startJoinsWebViewSessionAndStartUp() {
    start(PresentationMode.VIEW);
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertSame(activity.webView, activity.sessions.get("native").get().webView);
    // The web view must be the content frame's first child, so the card added later sits above it.
    assertSame(activity.webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
  }

  @Test
  public void bridgeAnswersMainFramePluginCallsOnly() throws Exception {
    start(PresentationMode.VIEW);
    String set = "{\"callbackId\":\"7\",\"pluginId\":\"Preferences\",\"methodName\":\"set\",\"options\":{\"key\":\"kb.widget\",\"value\":\"v\"}}";
    // A sub-frame post gets no answer and stores nothing.
    assertTrue(post("androidBridge", set.replace("\"v\"", "\"w\""), false).isEmpty());
    assertFalse(activity.getSharedPreferences("CapacitorStorage", 0).contains("kb.widget"));
    // The answer echoes callbackId, and the set lands in shared preferences.
    JSONObject answer = post("androidBridge", set, true).get(0);
    assertEquals("7", answer.getString("callbackId"));
    assertTrue(answer.getBoolean("success"));
    assertEquals("v", activity.getSharedPreferences("CapacitorStorage", 0).getString("kb.widget", null));
    assertEquals("v", post("androidBridge", set.replace("\"set\"", "\"get\""), true).get(0).getJSONObject("data").getString("value"));
    post("androidBridge", set.replace("\"set\"", "\"remove\""), true);
    assertFalse(activity.getSharedPreferences("CapacitorStorage", 0).contains("kb.widget"));
    // An unknown plugin fails with an error message rather than going unanswered.
    JSONObject error = post("androidBridge", set.replace("Preferences", "Camera"), true).get(0);
    assertFalse(error.getBoolean("success"));
    assertTrue(error.getJSONObject("error").has("message"));
  }

  @Test
  public void sessionChannelConnectsTracksAndHides() throws Exception {
    start(PresentationMode.VIEW);
    // Sub-frame posts, non-JSON text and keys not starting with native: all go unanswered.
    assertTrue(post("nativeSession", "{\"key\":\"native:page1\",\"request\":{\"action\":\"values\"}}", false).isEmpty());
    assertTrue(post("nativeSession", "not json", true).isEmpty());
    assertTrue(post("nativeSession", "{\"key\":\"other:page1\",\"request\":{\"action\":\"values\"}}", true).isEmpty());
    assertEquals("native", ask("{\"action\":\"connect\"}").getJSONObject("result").getString("destination"));
    ask("{\"action\":\"destination\",\"destination\":\"web\"}");
    // An unknown destination leaves the earlier web choice in place.
    ask("{\"action\":\"destination\",\"destination\":\"elsewhere\"}");
    assertEquals("web", ask("{\"action\":\"connect\"}").getJSONObject("result").getString("destination"));
    assertEquals("{\"values\":{}}", ask("{\"action\":\"values\"}").getJSONObject("result").toString());
    // An empty gesture is not tracked.
    assertFalse(ask("{\"action\":\"track\",\"viewportWidth\":320,\"gesture\":{}}").getJSONObject("result").getBoolean("tracked"));
    ask("{\"action\":\"change\",\"captureOwner\":\"page\"}");
    assertEquals("page", activity.session.captureController.captureOwner);

    // Hiding sets the card INVISIBLE rather than GONE, and showing restores it.
    ask("{\"action\":\"visibility\",\"visible\":false}");
    assertEquals(View.INVISIBLE, card.getVisibility());
    ask("{\"action\":\"visibility\",\"visible\":true}");
    assertEquals(View.VISIBLE, card.getVisibility());

    // A new page starts over: the destination is resolved again from the visible views.
    post("nativeSession", "{\"key\":\"native:page2\",\"request\":{\"action\":\"values\"}}", true);
    assertEquals(0, activity.session.coveredViews.size());
  }

  @Test
  public void prepareCapturesMatchingViewsOnly() throws Exception {
    start(PresentationMode.VIEW);
    // When one id matches no view, the prepare answers {} instead of prepared, and the token is
    // not prepared.
    assertEquals("{}", ask("{\"action\":\"prepare\",\"token\":\"t\",\"ids\":[\"card\",\"gone\"]," + parts(300) + "}")
      .getJSONObject("result").toString());
    assertFalse(ask("{\"action\":\"prepared\",\"token\":\"t\"}").getJSONObject("result").getBoolean("prepared"));
    assertTrue(ask("{\"action\":\"prepare\",\"token\":\"t\",\"ids\":[\"card\"]," + parts(300) + "}")
      .getJSONObject("result").getBoolean("prepared"));
    // The card's web-view frame top is 300, taken from its part, and its bitmap is 300 wide like
    // the card.
    assertSame(card, activity.session.coveredViews.get("t").get("card"));
    assertEquals(300, activity.session.viewFrames.get("t").get("card").webFrame.top, 0.01);
    assertEquals(300, activity.session.captureController.captures.get("t").bitmaps.get("card").getWidth());
    assertTrue(ask("{\"action\":\"prepared\",\"token\":\"t\"}").getJSONObject("result").getBoolean("prepared"));
    // In VIEW mode, painted answers {} rather than a flag.
    assertEquals("{}", ask("{\"action\":\"painted\",\"token\":\"t\"}").getJSONObject("result").toString());
  }

  @Test
  public void coverRestoreAndResetInViewMode() throws Exception {
    start(PresentationMode.VIEW);
    // Resume before any prepare fails with the geometry error.
    assertEquals("Native UI geometry changed or hidden",
      ask("{\"action\":\"resume\",\"token\":\"t\"}").getJSONObject("error").getString("message"));
    // Cover is refused until the token is prepared.
    assertFalse(ask("{\"action\":\"cover\",\"token\":\"t\"," + parts(300) + "}").getJSONObject("result").getBoolean("shown"));
    ask("{\"action\":\"prepare\",\"token\":\"t\",\"ids\":[\"card\"]," + parts(300) + "}");
    assertTrue(ask("{\"action\":\"cover\",\"token\":\"t\"," + parts(300) + "}").getJSONObject("result").getBoolean("shown"));
    assertEquals("t", activity.session.activeToken);
    // A part 200 wide doesn't match the 300-wide card, so restore is refused.
    assertFalse(ask("{\"action\":\"restore\",\"token\":\"t\",\"viewportWidth\":320,\"parts\":[{\"id\":\"card\",\"x\":10,\"y\":250,\"w\":200,\"h\":150}]}")
      .getJSONObject("result").getBoolean("shown"));
    assertTrue(ask("{\"action\":\"restore\",\"token\":\"t\"," + parts(250) + "}").getJSONObject("result").getBoolean("shown"));
    // Moving the part from y 300 to 250 shifts the card by 250 - 300 = -50, with no horizontal
    // change.
    assertEquals(-50, card.getTranslationY(), 0.01);
    assertEquals(0, card.getTranslationX(), 0.01);
    ask("{\"action\":\"reset\",\"token\":\"t\"}");
    // Reset drops the covered views and the active token.
    assertTrue(activity.session.coveredViews.isEmpty());
    assertNull(activity.session.activeToken);
  }

  @Test
  public void captureModeShowsAndReleasesOverlay() throws Exception {
    start(PresentationMode.CAPTURE);
    // In CAPTURE mode, painted reports true once the prepare has captured the card.
    ask("{\"action\":\"prepare\",\"token\":\"t\",\"ids\":[\"card\"]," + parts(300) + "}");
    assertTrue(ask("{\"action\":\"painted\",\"token\":\"t\"}").getJSONObject("result").getBoolean("painted"));
    assertTrue(ask("{\"action\":\"cover\",\"token\":\"t\"," + parts(300) + "}").getJSONObject("result").getBoolean("shown"));
    // Cover puts one overlay image in place and makes the card invisible.
    assertEquals(1, overlays());
    assertEquals(View.INVISIBLE, card.getVisibility());
    // Release answers {} and undoes both: no overlay, and the card is visible again.
    assertEquals("{}", ask("{\"action\":\"release\",\"token\":\"t\"}").getJSONObject("result").toString());
    assertEquals(0, overlays());
    assertEquals(View.VISIBLE, card.getVisibility());
    ask("{\"action\":\"restored\",\"token\":\"t\"}");
    // After restored, the token's capture no longer counts as painted.
    assertFalse(ask("{\"action\":\"painted\",\"token\":\"t\"}").getJSONObject("result").getBoolean("painted"));
  }

  /**
   * Sends an audio-capture request, expects the activity to ask for RECORD_AUDIO, answers it and
   * returns what the request received. Granted resources are joined by commas, a denial reads
   * denied, and separate calls are joined by semicolons.
   */
  private String resolve(boolean userAllows) {
    List<String> outcome = new ArrayList<>();
    shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.EMPTY; }
      @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { outcome.add(String.join(",", resources)); }
      @Override public void deny() { outcome.add("denied"); }
    });
    ShadowActivity.PermissionsRequest asking = shadowOf(activity).getLastRequestedPermission();
    String[] asked = asking.requestedPermissions;
    assertEquals(android.Manifest.permission.RECORD_AUDIO, asked[0]);
    activity.onRequestPermissionsResult(asking.requestCode, asked,
      new int[]{userAllows ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    return String.join(";", outcome);
  }

  @Test
  public void permissionRequestIsGrantedExactlyOrDenied() {
    start(PresentationMode.VIEW);
    // A grant passes exactly the requested resource back.
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, resolve(true));
    assertEquals("denied", resolve(false));
  }

  @Test
  public void insetsPadTheContent() {
    start(PresentationMode.VIEW);
    // System-bar insets of left 5, top 60, right 0 and bottom 40 must become the web view's
    // padding.
    activity.webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.systemBars(), Insets.of(5, 60, 0, 40)).build());
    assertEquals(60, activity.webView.getPaddingTop());
    assertEquals(40, activity.webView.getPaddingBottom());
    assertEquals(5, activity.webView.getPaddingLeft());
  }
}
