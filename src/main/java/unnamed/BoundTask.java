package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kind 1 draws the selected views (id → view) into bitmaps, id → bitmap, or null while one has no
 * size yet. Kind 2 tells whether the capture is still the controller's current, ready one.
 */
public final class BoundTask implements Frames.Task {
    public final Object owner;
    public final Object value;
    public final byte kind;

    public BoundTask(Object owner, Object value, byte kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object argument) {
        if (kind == 2) {
            CaptureState capture = (CaptureState) value;
            return ((CaptureController) owner).currentCapture == capture && capture.ready;
        }
        Map<String, Bitmap> bitmaps = new LinkedHashMap<>();
        for (Map.Entry<String, View> entry : ((Map<String, View>) value).entrySet()) {
            View view = entry.getValue();
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmaps.put(entry.getKey(), bitmap);
        }
        return bitmaps;
    }
}
