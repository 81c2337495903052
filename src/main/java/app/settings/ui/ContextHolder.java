/*
 * Keeps one shared Context in a static field; getContext returns null until setContext is called.
 */
package app.settings.ui;

import android.content.Context;

public final class ContextHolder {
    private static Context context;

    public static final Context getContext() {
        return context;
    }

    public static final void setContext(Context context) {
        ContextHolder.context = context;
    }
}
