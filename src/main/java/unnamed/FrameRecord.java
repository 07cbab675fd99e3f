package unnamed;

import android.graphics.RectF;

/** Where a covered view was in the window and where its part was in the web view. */
public final class FrameRecord {
    public final RectF viewFrame;
    public final RectF webFrame;

    public FrameRecord(RectF viewFrame, RectF webFrame) {
        this.viewFrame = viewFrame;
        this.webFrame = webFrame;
    }
}
