/*
 * Stands in as an Application before the real one exists. It wraps a base context and buffers
 * component, activity lifecycle and assist callback registrations in lists. When attachApplication
 * supplies the real Application, the buffered callbacks are replayed onto it and cleared. After
 * that, every register and unregister call is forwarded directly, and getApplicationContext
 * returns the real application. Buffer access runs under the instance monitor. The volatile field
 * lets getApplicationContext read it without locking.
 */
package top.drararen.blackbox.utils.compat;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;

import java.util.ArrayList;

public final class ApplicationContextBridge extends Application {
    /**
     * Pending lists keep duplicates: registering the same callback twice adds two entries, and
     * each entry is replayed.
     */
    private final ArrayList<ComponentCallbacks> pendingCallbacks = new ArrayList<>();
    private final ArrayList<ActivityLifecycleCallbacks> pendingLifecycleCallbacks = new ArrayList<>();
    private final ArrayList<OnProvideAssistDataListener> pendingAssistCallbacks = new ArrayList<>();

    private volatile Application application;

    /**
     * Attaching the base context right away makes inherited Context methods delegate to it.
     */
    public ApplicationContextBridge(Context base) {
        attachBaseContext(base);
    }

    @Override
    public Context getApplicationContext() {
        // The volatile field is read once, so the null check and the return use the same value.
        Application app = application;
        return app != null ? app : this;
    }

    @Override
    public synchronized void registerComponentCallbacks(ComponentCallbacks callback) {
        if (application == null) {
            pendingCallbacks.add(callback);
        } else {
            application.registerComponentCallbacks(callback);
        }
    }

    @Override
    public synchronized void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (application == null) {
            // ArrayList.remove drops only the first matching entry, so a callback registered twice
            // stays pending once.
            pendingCallbacks.remove(callback);
        } else {
            application.unregisterComponentCallbacks(callback);
        }
    }

    @Override
    public synchronized void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (application == null) {
            pendingLifecycleCallbacks.add(callback);
        } else {
            application.registerActivityLifecycleCallbacks(callback);
        }
    }

    @Override
    public synchronized void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (application == null) {
            pendingLifecycleCallbacks.remove(callback);
        } else {
            application.unregisterActivityLifecycleCallbacks(callback);
        }
    }

    @Override
    public synchronized void registerOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        if (application == null) {
            pendingAssistCallbacks.add(callback);
        } else {
            application.registerOnProvideAssistDataListener(callback);
        }
    }

    @Override
    public synchronized void unregisterOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        if (application == null) {
            pendingAssistCallbacks.remove(callback);
        } else {
            application.unregisterOnProvideAssistDataListener(callback);
        }
    }

    /**
     * Attaching the bridge to itself would make forwarded registrations call back into this same
     * object without end, so it is rejected. Attaching the same app again does nothing, and
     * attaching a different app later throws.
     */
    public synchronized void attachApplication(Application app) {
        if (app == null) {
            throw new IllegalArgumentException("Application must not be null");
        }
        if (app == this) {
            throw new IllegalArgumentException("Bridge cannot attach itself");
        }
        if (application == app) {
            return;
        }
        if (application != null) {
            throw new IllegalStateException("Application already attached");
        }
        // Callbacks are replayed in registration order within each kind: component callbacks
        // first, then lifecycle callbacks, then assist listeners.
        application = app;

        for (ComponentCallbacks callback : pendingCallbacks) {
            app.registerComponentCallbacks(callback);
        }
        // Clearing drops references that the real application now holds.
        pendingCallbacks.clear();

        for (ActivityLifecycleCallbacks callback : pendingLifecycleCallbacks) {
            app.registerActivityLifecycleCallbacks(callback);
        }
        pendingLifecycleCallbacks.clear();

        for (OnProvideAssistDataListener callback : pendingAssistCallbacks) {
            app.registerOnProvideAssistDataListener(callback);
        }
        pendingAssistCallbacks.clear();
    }
}
