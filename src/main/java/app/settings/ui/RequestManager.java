/*
 * Shares one Volley request queue per process through a lazily created singleton, built from the
 * first context passed to Companion.getOrCreate. Requests given to enqueue go onto that queue,
 * which is made from that first context's application context.
 */
package app.settings.ui;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

public final class RequestManager {
    /**
     * Holds getOrCreate.
     */
    public static final Companion Companion = new Companion();
    private static RequestManager instance;
    private final Context appContext;
    private RequestQueue queue;

    public static final RequestManager getInstance() {
        // Returns null until getOrCreate has run.
        return instance;
    }

    public static final void setInstance(RequestManager manager) {
        instance = manager;
    }

    public final <T> void enqueue(Request<T> request) {
        this.getQueue().add(request);
    }

    // Creates the queue lazily from the application context.
    public final RequestQueue getQueue() {
        if (this.queue == null) {
            this.queue = Volley.newRequestQueue(this.appContext.getApplicationContext());
        }

        RequestQueue current = this.queue;
        Intrinsics.checkNotNull(current);
        return current;
    }

    public static final class Companion {
        private Companion() {
        }

        public final synchronized RequestManager getOrCreate(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Later calls with a different context still get the first instance. The method is
            // synchronized, so concurrent first calls through here create only one.
            if (RequestManager.getInstance() == null) {
                RequestManager.setInstance(new RequestManager(context));
            }

            return RequestManager.getInstance();
        }
    }

    private RequestManager(Context context) {
        this.appContext = context;
        // getQueue already assigns the field, so the queue is created during construction.
        this.queue = this.getQueue();
    }
}
