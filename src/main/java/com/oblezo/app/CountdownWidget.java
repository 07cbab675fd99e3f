/*
 * Draws a home-screen countdown widget into one bitmap and hands it to the launcher through
 * RemoteViews. updateWidget reads a JSON blob from shared preferences and picks the first date
 * entry that is not fully over. It turns that entry into a display mode, a number, a unit word and
 * a progress fraction. It then sizes a bitmap for the widget's dp bounds and paints the
 * background, icon, title, context line, progress track and big number in dp. The small static
 * helpers handle colors, digits, fonts and wrapped text, and the two font fields cache typefaces
 * for every widget drawn in the process.
 */
package com.oblezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import com.kambaqiapp.countdown.R;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen countdown widget. Every element (icon, texts, progress track,
 * background) is drawn onto one bitmap with Canvas. Custom fonts are read
 * from assets.
 */
public class CountdownWidget extends AppWidgetProvider {

  /**
   * Loaded lazily by createTextPaint and shared by every widget instance in the process; stays
   * null until the first text paint is built.
   */
  public static Typeface boldTypeface;
  public static Typeface mediumTypeface;

  /**
   * Keeps the RGB bits and replaces the alpha byte with alpha scaled to 0–255; for example, alpha
   * 0.85 rounds 216.75 to 217, giving 0xD9 in the top byte.
   */
  public static int withAlpha(int color, float alpha) {
    return (color & 0x00FFFFFF) | (Math.round(alpha * 255f) << 24);
  }

  /**
   * Maps each ASCII digit to the same offset from U+0660, the Arabic-Indic digit block; for
   * example, 42 becomes U+0664 followed by U+0662. The callers here only pass positive counts.
   */
  public static String formatNumber(long number, boolean arabicDigits) {
    String raw = Long.toString(number);
    if (!arabicDigits) return raw;
    StringBuilder sb = new StringBuilder();
    for (char c : raw.toCharArray()) sb.append((char) (0x0660 + (c - '0')));
    return sb.toString();
  }

  /**
   * Wraps text to the given pixel width with a floor of 1, so a zero or negative text width still
   * builds a layout. Lines past maxLines are cut, and the last one ends with an ellipsis.
   */
  public static android.text.StaticLayout buildLayout(String text, TextPaint paint, int width, int maxLines, boolean rtl) {
    return android.text.StaticLayout.Builder
      .obtain(text, 0, text.length(), paint, Math.max(1, width))
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
      .setMaxLines(maxLines)
      .setEllipsize(TextUtils.TruncateAt.END)
      .setLineSpacing(0f, 1.05f)
      .build();
  }

  /**
   * Moves each channel toward black by amount, which works out to channel × (1 − amount) because
   * black's channels are 0. For example, 0xFF0B7D5D at 0.22 gives r 8.58→9, g 97.5→98 and b
   * 72.54→73. Alpha is dropped and the result is opaque.
   */
  public static int darken(int color, float amount) {
    int r = Math.round(Color.red(color) + (Color.red(Color.BLACK) - Color.red(color)) * amount);
    int g = Math.round(Color.green(color) + (Color.green(Color.BLACK) - Color.green(color)) * amount);
    int b = Math.round(Color.blue(color) + (Color.blue(Color.BLACK) - Color.blue(color)) * amount);
    return Color.rgb(r, g, b);
  }

  public static TextPaint createTextPaint(Context context, boolean bold, float size, int color) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    // Loading the typefaces from assets happens once, and later calls reuse the static fields.
    try {
      if (boldTypeface == null) boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/plex-700.ttf");
      if (mediumTypeface == null) mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/plex-500.ttf");
    } catch (Exception e) {
      // If either asset fails to load, both fields fall back to system fonts, even a bold face
      // that loaded before the failure.
      boldTypeface = Typeface.DEFAULT_BOLD;
      mediumTypeface = Typeface.DEFAULT;
    }
    paint.setTypeface(bold ? boldTypeface : mediumTypeface);
    paint.setTextSize(size);
    paint.setColor(color);
    return paint;
  }

  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Width comes from the minimum-width option and height from the maximum-height option; a
    // missing option reads as 0 and is replaced by 170 dp.
    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
    int widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
    int heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
    if (widthDp <= 0) widthDp = 170;
    if (heightDp <= 0) heightDp = 170;

    String packageName = context.getPackageName();
    RemoteViews views = new RemoteViews(packageName, R.layout.widget_countdown);
    views.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(context, 0,
      new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

    float displayDensity = context.getResources().getDisplayMetrics().density;
    // Density is capped at 3, and the bitmap is also held to 1.2 million pixels. For example,
    // 500×300 dp at density 3 would need 1,350,000 pixels, so density drops to sqrt(1,200,000 /
    // 150,000) ≈ 2.83.
    float density = Math.min(displayDensity, 3f);
    int maxPixels = 1_200_000;
    if ((double) widthDp * heightDp * density * density > maxPixels) {
      density = (float) Math.sqrt(maxPixels / ((double) widthDp * heightDp));
    }
    int bitmapWidth = Math.round(widthDp * density);
    int bitmapHeight = Math.round(heightDp * density);
    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.scale(density, density);
    // the canvas is scaled, so everything below is drawn in dp
    float width = widthDp;
    float height = heightDp;

    // The widget payload is a JSON string stored under "kb.widget" in the "CapacitorStorage"
    // preferences.
    SharedPreferences storage = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);

    // Defaults used when nothing usable is stored
    String eventLabel = "";
    String daysNumber = "";
    String unitText = "";
    String caption = "";
    String eventTitle = "";
    String hijriDate = "";
    String emptyMessage = "";
    String category = "pay";
    String lang = "ar";
    boolean arabicDigits = true;
    // Mode 4 is the empty state, 0 is today, 1 is tomorrow, 2 is days left and 3 is a day inside a
    // multi-day event. A progress of −1 means no track is drawn.
    int mode = 4;
    float progress = -1f;
    Bitmap iconBitmap = null;

    try {
      JSONObject data = new JSONObject(storage.getString("kb.widget", "{}"));
      lang = data.optString("lang", "ar");
      category = data.optString("cat", "pay");
      arabicDigits = "arab".equals(data.optString("digits", "arab"));
      // getJSONObject and getJSONArray throw when "l" or "dates" is missing, which sends control
      // to the catch and the empty state.
      JSONObject labels = data.getJSONObject("l");
      emptyMessage = labels.optString("empty", "");

      String iconBase64 = data.optString("icon", "");
      if (!iconBase64.isEmpty()) {
        byte[] decoded = Base64.decode(iconBase64, Base64.DEFAULT);
        iconBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
      }

      JSONArray dates = data.getJSONArray("dates");
      LocalDate today = LocalDate.now();
      // Entries are checked in stored order, and the first one still running or upcoming wins
      // because of the break at the end.
      for (int i = 0; i < dates.length(); i++) {
        JSONObject entry = dates.getJSONObject(i);
        LocalDate target = LocalDate.parse(entry.getString("d"));
        int length = Math.max(1, entry.optInt("len", 1));
        long diff = ChronoUnit.DAYS.between(today, target);
        // diff + length counts the days left including today. For example, a 3-day event that
        // started 3 days ago gives −3 + 3 = 0 and is skipped, while a 4-day event gives 1 and is
        // shown.
        if (diff + length <= 0) continue; // event fully over, try the next one

        // The title is read from the top level of the JSON, so it is the same whichever entry is
        // chosen.
        eventTitle = data.optString("title", "");
        eventLabel = entry.optString("label", "");
        hijriDate = entry.optString("hijri", "");
        String prevDate = entry.optString("prev", "");
        int cmp = Long.compare(diff, 0);
        if (cmp > 0) {
          // Progress is measured from the previous date, with "null" treated as no date. For
          // example, a span of 30 days with 12 left gives 1 − 12/30 = 0.6, clamped to 0–1. With no
          // previous date, progress stays at −1 and the track is hidden.
          if (!prevDate.isEmpty() && !"null".equals(prevDate)) {
            long span = ChronoUnit.DAYS.between(LocalDate.parse(prevDate), target);
            if (span > 0) progress = Math.max(0f, Math.min(1f, 1f - (diff / (float) span)));
          }
        } else if (cmp <= 0) progress = 1f; // date reached: track full

        // A multi-day event counts its days from 1 on its first day. For example, diff −2 gives
        // day 3, and progress becomes 3/length. On its first day (diff 0) it falls through to the
        // today mode instead.
        if (cmp < 0 && length > 1) {
          long dayNumber = 1 - diff;
          mode = 3;
          caption = labels.optString("dayWord", "");
          daysNumber = formatNumber(dayNumber, arabicDigits);
          // The {len} placeholder in the "of" label is replaced by the event length, written in
          // the chosen digits.
          unitText = labels.optString("of", "").replace("{len}", formatNumber(length, arabicDigits));
          progress = (float) dayNumber / length;
        } else if (cmp <= 0) {
          mode = 0;
          daysNumber = labels.optString("today", "");
        } else if (diff == 1) {
          mode = 1;
          daysNumber = labels.optString("tomorrow", "");
        } else {
          mode = 2;
          caption = labels.optString("left", "");
          daysNumber = formatNumber(diff, arabicDigits);
          if ("en".equals(lang)) unitText = (diff == 1) ? "day" : "days";
          else if ("fr".equals(lang)) unitText = (diff <= 1) ? "jour" : "jours";
          else {
            // The Arabic unit form depends on the last two digits. For example, 105 leaves 5 and
            // takes the 3–10 form, 112 leaves 12 and takes the 11–99 form, and 200 leaves 0 and
            // takes the final singular form.
            long n = diff % 100;
            if (diff == 1) unitText = "يوم";
            else if (diff == 2) unitText = "يومان";
            else if (n >= 3 && n <= 10) unitText = "أيام";
            else if (n >= 11 && n <= 99) unitText = "يومًا";
            else unitText = "يوم";
          }
        }
        break;
      }
    } catch (Exception ignored) {
      // unreadable data: show the built-in empty message
      mode = 4;
      // Clearing the message makes the empty state use the packaged widget_empty string instead of
      // a label that may be half-read.
      emptyMessage = "";
    }
    String description;
    if (mode == 4) {
      // Copying the message into caption matters because the empty-state drawing code renders
      // caption, not description.
      description = emptyMessage.isEmpty() ? context.getString(R.string.widget_empty) : emptyMessage;
      caption = description;
    } else {
      // This string becomes the image's content description, so screen readers get the whole
      // countdown as one sentence.
      description = eventTitle + ". " + caption + " " + daysNumber + " " + unitText + ". " + eventLabel;
    }
    // The secondary color is white at alpha 0xA6.
    int primaryColor = Color.WHITE;
    int secondaryColor = 0xA6FFFFFF;
    boolean rtl = "ar".equals(lang);
    // Wide means the width is at least 1.55 times the height; for example, 320×150 passes because
    // 1.55 × 150 = 232.5.
    boolean wide = width >= height * 1.55f;
    int[] palette;
    // Each palette holds a glow color, a background base and a light accent used for the vignette,
    // track and unit text. "pay" and any unknown category get the last palette.
    switch (category) {
      case "season": palette = new int[]{0xFF3B8FE0, 0xFF155DA6, 0xFFA6D4FF}; break;
      case "mine": palette = new int[]{0xFFEE6A8E, 0xFFB8325A, 0xFFFFB8CB}; break;
      case "study": palette = new int[]{0xFFF59A3A, 0xFFB0540A, 0xFFFFD28F}; break;
      case "national": palette = new int[]{0xFF2AA862, 0xFF136B3C, 0xFF86F2B0}; break;
      case "islamic": palette = new int[]{0xFF6D66F0, 0xFF2E2A8F, 0xFFB7B2FF}; break;
      default: palette = new int[]{0xFF1DB386, 0xFF0B7D5D, 0xFF62F2C2}; break;
    }

    // ===== background =====
    float minSide = wide ? height : Math.min(width, height);
    // Sizes scale with the shorter side over 165 dp, clamped between 0.8 and 1.5 (1.25 when wide).
    // For example, 170×170 gives 1.03 and a padding of about 15.5 dp.
    float scale = Math.max(0.8f, Math.min(wide ? 1.25f : 1.5f, minSide / 165f));
    float pad = 15 * scale;
    RectF background = new RectF(0, 0, width, height);
    Path clip = new Path();
    // The 26 dp rounded rectangle shapes the fill, and it also serves as the clip for the glows
    // drawn after it.
    clip.addRoundRect(background, 26, 26, Path.Direction.CW);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    paint.setShader(new LinearGradient(0, 0, width * 0.35f, height,
      darken(palette[1], 0.22f), darken(palette[1], 0.78f), Shader.TileMode.CLAMP));
    canvas.drawPath(clip, paint);

    // With no icon the size is 0, so the glow center below still lands on the icon's anchor point.
    float iconSize = iconBitmap == null ? 0 : (wide ? Math.min(height * 0.52f, width * 0.3f) : Math.min(width, height) * 0.42f);

    float left;
    float top;
    if (wide) {
      // In right-to-left layouts the icon sits on the left and the text on the right; otherwise
      // the sides are swapped.
      left = rtl ? pad + 4 * scale : (width - pad - 4 * scale - iconSize);
      top = (height - iconSize) / 2f;
    } else {
      left = rtl ? pad * 0.6f : width - pad * 0.6f - iconSize;
      top = 9 * scale;
    }

    // The clip is saved and restored so that only the two glow layers are clipped, and the border
    // drawn later is not.
    canvas.save();
    canvas.clipPath(clip);
    float cx = left + iconSize / 2f;
    float cy = top + iconSize / 2f;

    float glowRadius = Math.max(width, height) * (wide ? 0.55f : 0.8f);
    paint.setShader(new RadialGradient(cx, cy, glowRadius, new int[]{withAlpha(palette[0], 0.85f), withAlpha(palette[0], 0.28f), withAlpha(palette[0], 0f)}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
    canvas.drawRect(background, paint);

    // The accent vignette rises from the bottom corner opposite the icon.
    float vigX = rtl ? width : 0;
    float vigRadius = Math.max(width, height) * 0.7f;
    paint.setShader(new RadialGradient(vigX, height, vigRadius, new int[]{withAlpha(palette[2], 0.16f), withAlpha(palette[2], 0f)}, null, Shader.TileMode.CLAMP));
    canvas.drawRect(background, paint);
    canvas.restore();

    // ===== hairline border =====
    paint.setShader(new LinearGradient(0, 0, 0, height, 0x40FFFFFF, 0x08FFFFFF, Shader.TileMode.CLAMP));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.2f);
    // Insetting by half the 1.2 dp stroke keeps the whole border inside the bitmap.
    canvas.drawRoundRect(new RectF(0.6f, 0.6f, width - 0.6f, height - 0.6f), 26, 26, paint);
    // The shared paint is reset to fill with no shader, because the track code below draws with a
    // plain color.
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(null);

    // ===== icon (soft shadow + art) =====
    if (iconBitmap != null) {
      Paint shadow = new Paint();
      shadow.setMaskFilter(new BlurMaskFilter(iconBitmap.getWidth() * 0.06f, BlurMaskFilter.Blur.NORMAL));
      int[] offset = new int[2];
      // extractAlpha with a blur returns a mask larger than the icon, and offset gives its origin
      // relative to the icon. Both are scaled by iconScale, which is taken from the icon's width
      // alone. The mask is drawn in the paint's translucent black and shifted 5 dp down.
      Bitmap shadowMask = iconBitmap.extractAlpha(shadow, offset);
      float iconScale = iconSize / iconBitmap.getWidth();
      Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      shadowPaint.setColor(0x66000000);
      canvas.drawBitmap(shadowMask, null,
        new RectF(left + offset[0] * iconScale, top + offset[1] * iconScale + 5 * scale,
          left + (offset[0] + shadowMask.getWidth()) * iconScale, top + (offset[1] + shadowMask.getHeight()) * iconScale + 5 * scale),
        shadowPaint);
      Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      canvas.drawBitmap(iconBitmap, null, new RectF(left, top, left + iconSize, top + iconSize), artPaint);
    }

    // ===== text block layout boundaries =====
    float textLeft = (rtl && wide) ? (left + iconSize + 12 * scale) : pad;
    float textRight = rtl ? (width - pad) : (wide ? (left - 12 * scale) : (width - pad));
    float textWidth = textRight - textLeft;

    if (mode == 4) {
      TextPaint emptyPaint = createTextPaint(context, true, 14 * scale, primaryColor);
      android.text.StaticLayout emptyLayout = buildLayout(caption, emptyPaint, (int) textWidth, 3, rtl);
      canvas.save();
      // The empty message, up to three lines, is centered vertically.
      canvas.translate(textLeft, (height - emptyLayout.getHeight()) / 2f);
      emptyLayout.draw(canvas);
      canvas.restore();
    } else {
      // title
      float titleSize = wide ? 15f : 13.5f;
      TextPaint titlePaint = createTextPaint(context, true, titleSize * scale, primaryColor);
      // Narrow titles give up 72% of the icon's width so they can run beside the icon at the top.
      float titleAvailable = wide ? textWidth : (width - pad * 2 - iconSize * 0.72f);
      android.text.StaticLayout titleLayout = buildLayout(eventTitle, titlePaint, (int) titleAvailable, wide ? 2 : 3, rtl);
      float titleTop = (wide ? 14 : 12) * scale;
      float titleBottom = titleTop + titleLayout.getHeight();
      canvas.save();
      canvas.translate(rtl ? width - pad - titleAvailable : pad, titleTop);
      titleLayout.draw(canvas);
      canvas.restore();

      // context line
      TextPaint contextPaint = createTextPaint(context, false, (wide ? 11.5f : 10.5f) * scale, secondaryColor);
      String contextLine = eventLabel;
      // The hijri date is added only in wide layouts and is dropped again when the combined line
      // does not fit, before the final ellipsizing.
      if (wide && !hijriDate.isEmpty()) {
        contextLine = eventLabel + (rtl ? "  –  " : "  ·  ") + hijriDate;
      }
      if (contextPaint.measureText(contextLine) > textWidth) {
        contextLine = eventLabel;
      }
      contextLine = TextUtils.ellipsize(contextLine, contextPaint, textWidth, TextUtils.TruncateAt.END).toString();
      float contextBaseline = (height - pad) + 1 * scale;
      canvas.drawText(contextLine, rtl ? (textRight - contextPaint.measureText(contextLine)) : textLeft, contextBaseline, contextPaint);

      // progress track
      float pillBottom = contextBaseline + contextPaint.ascent() - 7 * scale;
      if (progress >= 0f) {
        float trackHeight = 5 * scale;
        float trackTop = pillBottom - trackHeight;
        RectF track = new RectF(textLeft, trackTop, textRight, pillBottom);
        paint.setColor(0x26FFFFFF);
        canvas.drawRoundRect(track, trackHeight / 2, trackHeight / 2, paint);

        // The fill is at least one track height wide, so a round cap shows even at 0 progress. In
        // right-to-left layouts it grows from the right edge.
        float fillWidth = Math.max(trackHeight, track.width() * progress);
        RectF fill = rtl ? new RectF(textRight - fillWidth, trackTop, textRight, pillBottom)
          : new RectF(textLeft, trackTop, textLeft + fillWidth, pillBottom);
        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(withAlpha(palette[2], 0.70f));
        glowPaint.setMaskFilter(new BlurMaskFilter(6 * scale, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(fill, trackHeight / 2, trackHeight / 2, glowPaint);

        // The gradient is brightest at the leading end of the fill, and that end flips with text
        // direction.
        paint.setShader(new LinearGradient(fill.left, 0, fill.right, 0,
          rtl ? palette[2] : withAlpha(palette[2], 0.75f),
          rtl ? withAlpha(palette[2], 0.75f) : palette[2], Shader.TileMode.CLAMP));
        canvas.drawRoundRect(fill, trackHeight / 2, trackHeight / 2, paint);
        paint.setShader(null);

        // glowing dot at the end of the filled part
        float discX = rtl ? (fill.left + trackHeight / 2) : (fill.right - trackHeight / 2);
        float discY = pillBottom - trackHeight / 2;
        glowPaint.setColor(0xCCFFFFFF);
        glowPaint.setMaskFilter(new BlurMaskFilter(4 * scale, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(discX, discY, trackHeight * 0.9f, glowPaint);
        paint.setColor(primaryColor);
        canvas.drawCircle(discX, discY, trackHeight * 0.62f, paint);

        // The number's baseline area moves above the track, or stays 4 dp lower when no track is
        // drawn.
        pillBottom = trackTop - 9 * scale;
      } else {
        pillBottom = pillBottom - 4 * scale;
      }

      // big number
      boolean tight = mode == 0 || mode == 1;
      // The today and tomorrow words use a much smaller size than numeric counts.
      float numberSize = (tight ? (wide ? 32 : 28) : (wide ? 54 : 50)) * scale;
      TextPaint numberPaint = createTextPaint(context, true, numberSize, primaryColor);
      // Cap height is estimated as 0.74 of the ascent. If it does not fit between the title and
      // the track, the size shrinks in proportion but not below 60%. For example, a cap height of
      // 40 with 30 available gives 0.75 × the size.
      float availableHeight = pillBottom - numberPaint.descent() * 0.35f - titleBottom - 8 * scale;
      float numberCapHeight = -numberPaint.ascent() * 0.74f;
      if (numberCapHeight > availableHeight) {
        numberPaint.setTextSize(Math.max(0.6f, availableHeight / numberCapHeight) * numberSize);
      }
      numberPaint.setShadowLayer(10 * scale, 0, 3 * scale, 0x40000000);
      if (!tight) numberPaint.setLetterSpacing(-0.02f);

      TextPaint tailPaint = createTextPaint(context, true, (wide ? 16f : 14f) * scale, palette[2]);
      String number = TextUtils.ellipsize(daysNumber, numberPaint, textWidth, TextUtils.TruncateAt.END).toString();
      float numberWidth = numberPaint.measureText(number);
      float tailGap = 6 * scale;
      // The unit gets whatever width the number and the 6 dp gap leave, floored at 0.
      String tail = unitText.isEmpty() ? "" : TextUtils.ellipsize(unitText, tailPaint,
        Math.max(0, textWidth - numberWidth - tailGap), TextUtils.TruncateAt.END).toString();
      float numberBaseline = pillBottom - numberPaint.descent() * 0.35f;
      if (rtl) {
        canvas.drawText(number, textRight - numberWidth, numberBaseline, numberPaint);
        if (!tail.isEmpty()) canvas.drawText(tail, textRight - numberWidth - tailGap - tailPaint.measureText(tail), numberBaseline, tailPaint);
      } else {
        canvas.drawText(number, textLeft, numberBaseline, numberPaint);
        if (!tail.isEmpty()) canvas.drawText(tail, textLeft + numberWidth + tailGap, numberBaseline, tailPaint);
      }

      // caption above the number, only when it fits below the title
      if (!caption.isEmpty()) {
        TextPaint captionPaint = createTextPaint(context, false, (wide ? 12.5f : 11.5f) * scale, 0xB3FFFFFF);
        // The caption sits one gap above the number's estimated cap top. It is drawn only if its
        // own top stays 2 dp below the title.
        float captionBaseline = numberBaseline + numberPaint.ascent() * 0.74f - tailGap;
        if (captionPaint.ascent() + captionBaseline > titleBottom + 2 * scale) {
          canvas.drawText(caption, rtl ? (textRight - captionPaint.measureText(caption)) : textLeft, captionBaseline, captionPaint);
        }
      }
    }

    // The finished bitmap and its description replace the widget's whole view tree.
    views.setImageViewBitmap(R.id.w_img, bitmap);
    views.setContentDescription(R.id.w_img, description);
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  @Override
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Each widget id is drawn from its own size options.
    for (int id : appWidgetIds) updateWidget(context, appWidgetManager, id);
  }

  @Override
  public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    // Size is read from the options, so a resize triggers a full redraw.
    updateWidget(context, appWidgetManager, appWidgetId);
  }
}
