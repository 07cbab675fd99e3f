/*
 * Drives the app end to end from one JSON input. It starts MainActivity in the chosen mode, adds
 * the described native views, posts each message as the page would and prints the answers. It then
 * reports view states and overlays, plays an optional permission request and insets, and places
 * the widget and saves its bitmap. Each message's looper run happens before its answers are read,
 * so deferred replies print with the message that caused them.
 */
package com.oblezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import com.kambaqiapp.countdown.R;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PresentationMode;

/**
 * The app's start under Robolectric: runs MainActivity and plays the host's and the page's part
 * from the JSON file named by -Dstart.input (shape in README.md), printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MeasuredWebView.class)
public class Start {
  @Test
  public void run() throws Exception {
    // The input path comes from the start.input system property; without it, Paths.get receives
    // null and throws.
    JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("start.input")))));
    // Any mode but "capture", a missing one included, means VIEW; the static mode is set before
    // the activity is built.
    MainActivity.presentationMode = "capture".equals(input.optString("mode")) ? PresentationMode.CAPTURE : PresentationMode.VIEW;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("started " + activity.getClass().getName() + " in " + MainActivity.presentationMode + " mode");

    JSONArray views = input.optJSONArray("views");
    for (int i = 0; views != null && i < views.length(); i++) {
      JSONObject spec = views.getJSONObject(i);
      TextView view = new TextView(activity);
      view.setText(spec.getString("id"));
      // Red depends on the index and stays between 40 and 220: index 0 gives 40, and index 4 gives
      // 240 % 200 + 40 = 80.
      view.setBackgroundColor(Color.rgb(40 + 60 * i % 200, 90, 160));
      // The id is both shown and set as the tag; the overlay count later skips tagged views, so
      // these never count.
      view.setTag(spec.getString("id"));
      // Width and height are required and throw when absent; x and y default to 0 as margins.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(spec.getInt("w"), spec.getInt("h"));
      params.leftMargin = spec.optInt("x");
      params.topMargin = spec.optInt("y");
      activity.addContentView(view, params);
    }
    // Idling lets the added views lay out before any message refers to them.
    ShadowLooper.idleMainLooper();

    JSONArray messages = input.optJSONArray("messages");
    for (int i = 0; messages != null && i < messages.length(); i++) {
      JSONObject message = messages.getJSONObject(i);
      Object data = message.opt("data");
      // Channel "bridge" goes to androidBridge and anything else to nativeSession; mainFrame
      // defaults to true, so sub-frame posts must be asked for.
      String name = "bridge".equals(message.optString("channel")) ? "androidBridge" : "nativeSession";
      boolean mainFrame = message.optBoolean("mainFrame", true);
      System.out.println("page -> " + name + (mainFrame ? "" : " (sub-frame)") + ": " + data);
      WebViewCompat.postFromPage(activity.webView, name, String.valueOf(data), mainFrame);
      // Delayed tasks run too, so replies held for a later frame are collected for this message.
      ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
      List<String> answers = WebViewCompat.pageMessages(activity.webView);
      if (answers.isEmpty()) System.out.println("  (no answer)");
      for (String answer : answers) System.out.println("  page <- " + answer);
      // Cleared so the next message lists only its own answers.
      answers.clear();
    }

    // Prints each view in the session's currentViews map with its visibility and translation.
    for (Object entry : activity.session.currentViews().entrySet()) {
      View view = (View) ((java.util.Map.Entry) entry).getValue();
      System.out.println("view " + view.getTag() + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "invisible")
        + ", translation " + view.getTranslationX() + "," + view.getTranslationY());
    }
    int overlays = 0;
    ViewGroup content = (ViewGroup) activity.webView.getParent();
    for (int i = 0; i < content.getChildCount(); i++) {
      // An overlay is any image view in the web view's parent without a tag.
      if (content.getChildAt(i) instanceof ImageView && content.getChildAt(i).getTag() == null) overlays++;
    }
    System.out.println("overlay images shown: " + overlays);

    JSONObject permission = input.optJSONObject("permission");
    if (permission != null) {
      JSONArray list = permission.optJSONArray("resources");
      // A missing resources list gives an empty request.
      String[] resources = new String[list == null ? 0 : list.length()];
      for (int i = 0; i < resources.length; i++) resources[i] = list.getString(i);
      PermissionRequest request = new PermissionRequest() {
        @Override public Uri getOrigin() { return Uri.parse("about:blank"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { System.out.println("permission granted: " + Arrays.toString(granted)); }
        @Override public void deny() { System.out.println("permission denied"); }
      };
      System.out.println("page asks for " + Arrays.toString(resources));
      // The web chrome client gets the request; the activity's last runtime permission request is
      // then answered with one result for every permission asked.
      shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
      ShadowActivity.PermissionsRequest asking = shadowOf(activity).getLastRequestedPermission();
      String[] asked = asking.requestedPermissions;
      int[] results = new int[asked.length];
      Arrays.fill(results, permission.optBoolean("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      System.out.println("user answers " + permission.optBoolean("granted") + " for " + Arrays.toString(asked));
      activity.onRequestPermissionsResult(asking.requestCode, asked, results);
    }

    JSONObject insets = input.optJSONObject("insets");
    if (insets != null) {
      // Only top and bottom system-bar insets are set; left and right stay 0.
      activity.webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, insets.optInt("top"), 0, insets.optInt("bottom"))).build());
      View view = activity.webView;
      System.out.println("content padding: " + view.getPaddingLeft() + "," + view.getPaddingTop() + ","
        + view.getPaddingRight() + "," + view.getPaddingBottom());
    }

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    // The widget is placed with its real layout; its image view's description and bitmap show what
    // it drew.
    int id = widgets.createWidget(CountdownWidget.class, R.layout.widget_countdown);
    ImageView image = widgets.getViewFor(id).findViewById(R.id.w_img);
    System.out.println("widget: " + image.getContentDescription());
    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
    // The output path defaults to target/widget.png when start.png is not set; the quality 100 is
    // ignored for PNG.
    String png = System.getProperty("start.png", "target/widget.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("widget bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
  }
}
