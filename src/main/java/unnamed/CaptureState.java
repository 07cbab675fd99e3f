package unnamed;

import android.graphics.Bitmap;

import java.util.Map;

/** The capture of one token: its bitmaps by view id, ready once taken. */
public final class CaptureState {
    public final String token;
    public final Map<String, Bitmap> bitmaps;
    public boolean ready;

    public CaptureState(String token, Map<String, Bitmap> bitmaps) {
        this.token = token;
        this.bitmaps = bitmaps;
    }
}
