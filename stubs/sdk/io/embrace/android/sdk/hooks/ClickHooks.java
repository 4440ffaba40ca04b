/*
 * Stand-in for the Embrace Android SDK, which cannot be had here: only the hooks that the
 * swazzler's default directives name. Installed as io.embrace:embrace-sdk by the Maven build.
 */
package io.embrace.android.sdk.hooks;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks of click listeners.
 */
public final class ClickHooks {

    /**
     * Each recorded call: the listener and the clicked view.
     */
    public static final List<Object[]> CALLS = new ArrayList<>();

    private ClickHooks() {
    }

    /**
     * Called at the start of a swazzled {@code View.OnClickListener.onClick}.
     *
     * @param listener The listener.
     * @param view     The clicked view.
     */
    public static void onClick(View.OnClickListener listener, View view) {
        CALLS.add(new Object[]{listener, view});
    }
}
