package unnamed;

import android.view.View;

import java.util.Map;

/** Kind 0 redraws the selected views before capture; kind 1 shows them again after it (VIEW mode). */
public final class ViewsTask implements Frames.Task {
    public final Map views;
    public final byte kind;

    public ViewsTask(Map views, byte kind) {
        this.views = views;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object argument) {
        for (Object item : views.values()) {
            View view = (View) item;
            if (kind == 0) {
                view.invalidate();
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        return null;
    }
}
