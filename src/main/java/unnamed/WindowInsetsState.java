package unnamed;

import android.view.WindowInsets;

/** Carries the platform's window insets. */
public final class WindowInsetsState {
    public final WindowInsets insets;

    public WindowInsetsState(WindowInsets insets) {
        this.insets = insets;
    }
}
