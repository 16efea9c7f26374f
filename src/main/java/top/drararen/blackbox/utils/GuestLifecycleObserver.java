/*
 * Adds one activity-lifecycle observer to each Application and turns each callback into up to two
 * outputs: a state report to BActivityManager (1 created, 2 resumed, 3 paused, 4 destroyed) for
 * screens GuestUiLifecycle accepts, and a guest_lifecycle record through OperationalDiagnostics.
 * Two weak sets track which activities are resumed now and which were ever resumed; they drive
 * foreground and background updates and the wording of destroy records. Most steps catch Throwable
 * so that reporting failures stay inside diagnostics.
 */
package top.drararen.blackbox.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import black.android.app.BRActivity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.fake.frameworks.BActivityManager;
import top.drararen.blackbox.fake.frameworks.BLocationManager;

/** Reports guest activity lifecycle to the core and records lifecycle diagnostics. */
public final class GuestLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let an Application be collected; the set is guarded by synchronizing on itself in
     * install.
     */
    private static final Set<Application> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Weak sets avoid holding activities whose remove call never came.
     */
    private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Activity> everResumed = Collections.newSetFromMap(new WeakHashMap<>());

    private GuestLifecycleObserver() {
    }

    /**
     * Skips activities GuestUiLifecycle does not accept; a failed report is recorded as an
     * operation_result and not rethrown.
     */
    private void reportLifecycle(Activity activity, int state) {
        if (!GuestUiLifecycle.isGuestScreen(activity.getClass().getName())) return;
        try {
            BActivityManager.get().reportGuestActivityLifecycle(
                    BRActivity.get(activity).mToken(),
                    state,
                    activity.getClass().getName(),
                    activity.isFinishing(),
                    activity.isChangingConfigurations());
        } catch (Throwable error) {
            // Only record the failure; no recovery is attempted.
            JSONObject fields = new JSONObject();
            OperationalDiagnostics.put(fields, "action", "guest_lifecycle_report");
            OperationalDiagnostics.put(fields, "result", "unavailable_no_blind_recovery");
            OperationalDiagnostics.put(fields, "error_type", error.getClass().getName());
            OperationalDiagnostics.record("operation_result", fields, false);
        }
    }

    /**
     * A second install for the same Application returns inside the lock, so callbacks are not
     * registered twice and the diagnostics start and stage run only on first install.
     */
    public static void install(Application application) {
        try {
            synchronized (INSTALLED) {
                if (!INSTALLED.add(application)) return;
                application.registerActivityLifecycleCallbacks(new GuestLifecycleObserver());
            }
            RuntimeDiagnostics.start(BlackBoxCore.getContext());
            OperationalDiagnostics.stage("lifecycle_observer_installed");
        } catch (Throwable error) {
            OperationalDiagnostics.exception("lifecycle_observer_install", error);
        }
    }

    private void event(Activity activity, String stage) {
        try {
            JSONObject fields = new JSONObject();
            OperationalDiagnostics.put(fields, "stage", stage);
            OperationalDiagnostics.put(fields, "screen",
                    OperationalDiagnostics.safe(activity.getClass().getName()));
            OperationalDiagnostics.put(fields, "observer", "application_callbacks");
            // A configuration change is checked first, then finishing; for example, an activity
            // that finishes in onCreate without ever resuming is recorded as
            // finishing_before_resume.
            if ("activity_destroyed".equals(stage)) {
                OperationalDiagnostics.put(fields, "result",
                        activity.isChangingConfigurations() ? "configuration_change"
                                : activity.isFinishing()
                                ? (everResumed.contains(activity)
                                ? "finishing_after_resume" : "finishing_before_resume")
                                : "destroyed_without_finish_request");
            }
            // Only the created record includes the location pattern and whether a per-app location
            // exists for this user and package.
            if ("activity_created".equals(stage)) {
                int pattern = BLocationManager.get().getPattern(
                        BActivityThread.getUserId(), activity.getPackageName());
                OperationalDiagnostics.put(fields, "mode", pattern);
                // OWN_MODE: per-app location, CLOSE_MODE: system location, otherwise global.
                OperationalDiagnostics.put(fields, "location_configuration",
                        pattern == BLocationManager.OWN_MODE
                                ? BLocationManager.get().getLocation(
                                BActivityThread.getUserId(), activity.getPackageName()) != null
                                ? "independent_configured" : "independent_missing"
                                : pattern == BLocationManager.CLOSE_MODE ? "system" : "global");
            }
            OperationalDiagnostics.record("guest_lifecycle", fields, false);
            OperationalDiagnostics.checkpointLater(fields);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        reportLifecycle(activity, GuestUiLifecycle.CREATED);
        event(activity, "activity_created");
        try {
            GuestActivityTrace.install(activity);
            View decor = activity.getWindow().getDecorView();
            // One-time listener: it removes itself on the first pre-draw, records the event, and
            // returns true so drawing goes on.
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        if (decor.getViewTreeObserver().isAlive()) decor.getViewTreeObserver().removeOnPreDrawListener(this);
                        event(activity, "first_draw_not_content_verified");
                    } catch (Throwable ignored) {
                    }
                    return true;
                }
            });
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        reportLifecycle(activity, GuestUiLifecycle.RESUMED);
        try {
            // Added to both sets before the record, so later destroy records see the activity as
            // having resumed.
            resumed.add(activity);
            everResumed.add(activity);
            OperationalDiagnostics.ui(activity.getClass().getName(), "foreground");
            WebViewDiagnostics.request();
            OperationalDiagnostics.stage("activity_resumed");
            GuestActivityTrace.install(activity);
            event(activity, "activity_resumed");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        reportLifecycle(activity, GuestUiLifecycle.PAUSED);
        resumed.remove(activity);
        // Background is reported only when no tracked activity is still resumed.
        if (resumed.isEmpty()) OperationalDiagnostics.ui(activity.getClass().getName(), "background");
        event(activity, "activity_paused");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        event(activity, "activity_started");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        event(activity, "activity_stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        reportLifecycle(activity, GuestUiLifecycle.DESTROYED);
        resumed.remove(activity);
        // The record is made before removing from everResumed, because the destroy wording reads
        // that set.
        event(activity, "activity_destroyed");
        everResumed.remove(activity);
    }
}
