/*
 * Checks the countdown widget through the test widget manager. place stores page data under one
 * shared-preferences key when given, then creates a widget, and each case compares the image's
 * content description. Stored labels and dates decide the text; without stored data or labels, the
 * packaged empty string is used.
 */
package com.oblezo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.kambaqiapp.countdown.R;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget placed through AppWidgetManager, for data stored as the page stores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountdownWidgetTest {
  /**
   * Labels as the page would store them; "of {len}" is filled with the event's length in the
   * day-of text.
   */
  private static final String LABELS = "\"l\":{\"today\":\"Today\",\"tomorrow\":\"Tomorrow\",\"left\":\"Left\","
    + "\"dayWord\":\"Day\",\"of\":\"of {len}\",\"empty\":\"Nothing planned\"}";
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  /**
   * The last placed widget's id, needed to change its options later.
   */
  private int id;

  private ImageView place(String data) {
    if (data != null) app.getSharedPreferences("CapacitorStorage", 0).edit().putString("kb.widget", data).commit();
    id = widgets.createWidget(CountdownWidget.class, R.layout.widget_countdown);
    return widgets.getViewFor(id).findViewById(R.id.w_img);
  }

  /**
   * Builds data with one date 9 days ago and one event days from today lasting len days; the
   * expected texts name only the later event.
   */
  private String describe(String lang, String digits, int days, int len) {
    return place("{\"title\":\"Eid\",\"lang\":\"" + lang + "\",\"digits\":\"" + digits + "\"," + LABELS
      + ",\"dates\":[{\"d\":\"" + LocalDate.now().minusDays(9) + "\"},{\"d\":\"" + LocalDate.now().plusDays(days)
      + "\",\"len\":" + len + ",\"label\":\"Feast\"}]}").getContentDescription().toString();
  }

  @Test
  public void todayAndTomorrow() {
    // Today and tomorrow show only their word, with no count.
    assertEquals("Eid.  Today . Feast", describe("en", "latn", 0, 1));
    assertEquals("Eid.  Tomorrow . Feast", describe("en", "latn", 1, 1));
  }

  @Test
  public void daysLeftInEachLanguageAndDigits() {
    assertEquals("Eid. Left 12 days. Feast", describe("en", "latn", 12, 1));
    assertEquals("Eid. Left 12 jours. Feast", describe("fr", "latn", 12, 1));
    assertEquals("Eid. Left ٥ أيام. Feast", describe("ar", "arab", 5, 1));
    assertEquals("Eid. Left ١٢ يومًا. Feast", describe("ar", "arab", 12, 1));
  }

  @Test
  public void dayInsideMultiDayEvent() {
    // An event that began 2 days ago and lasts 5 is on its day 3 of 5.
    assertEquals("Eid. Day 3 of 5. Feast", describe("en", "latn", -2, 5));
  }

  @Test
  public void emptyStateUsesStoredTextOrPackagedOne() {
    // No stored data, or stored data without labels, falls back to the packaged text; stored
    // labels supply their own.
    assertEquals(app.getString(R.string.widget_empty), place(null).getContentDescription());
    assertEquals("Nothing planned", place("{" + LABELS + ",\"dates\":[]}").getContentDescription());
    assertEquals(app.getString(R.string.widget_empty), place("{\"dates\":[]}").getContentDescription());
  }

  @Test
  public void resizeRedrawsAndTapOpensTheApp() {
    // The default bitmap is 170 wide; after the options give a minimum width of 320, the redrawn
    // bitmap is 320 wide.
    assertEquals(170, ((BitmapDrawable) place(null).getDrawable()).getBitmap().getWidth());
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
    // The provider's callback is called directly after storing the options, so the redraw happens
    // here.
    new CountdownWidget().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, options);
    View root = widgets.getViewFor(id);
    assertEquals(320, ((BitmapDrawable) ((ImageView) root.findViewById(R.id.w_img)).getDrawable()).getBitmap().getWidth());

    // A tap on the root must start MainActivity.
    root.findViewById(R.id.w_root).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
