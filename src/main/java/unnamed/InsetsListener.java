package unnamed;

import android.view.View;

/** Handles the window insets that reach a view. */
public interface InsetsListener {
    WindowInsetsState applyWindowInsets(View view, WindowInsetsState insets);
}
