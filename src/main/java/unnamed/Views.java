package unnamed;

import android.view.View;
import android.view.ViewParent;

/** View tree queries. */
public final class Views {
    private Views() {
    }

    /** Whether view lies within container's view tree. */
    public static boolean isInside(View view, View container) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == container) {
                return true;
            }
        }
        return false;
    }
}
