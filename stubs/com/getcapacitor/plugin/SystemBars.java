/*
 * Stand-in for the plugin runtime's SystemBars plugin, whose library can't be built here: it keeps
 * the page's content clear of the status and navigation bars.
 */
package com.getcapacitor.plugin;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import unnamed.WindowInsetsState;

public final class SystemBars {
    /** Pads view by the system bars' insets and returns the insets unchanged. */
    public static WindowInsetsState c(SystemBars bars, View view, WindowInsetsState insets) {
        Insets system = insets.insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(system.left, system.top, system.right, system.bottom);
        return insets;
    }
}
