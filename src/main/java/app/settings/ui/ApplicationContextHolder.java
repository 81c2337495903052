/*
 * Keeps one Context in a static field that any caller can read or replace; getContext returns null
 * until setContext runs.
 */
package app.settings.ui;

import android.content.Context;

public final class ApplicationContextHolder {
    private static Context context;

    public static final Context getContext() {
        return context;
    }

    public static final void setContext(Context context) {
        ApplicationContextHolder.context = context;
    }
}
