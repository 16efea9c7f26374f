/*
 * Traces a guest activity's touches: its window callback is wrapped once, and each touch down
 * gets an id that GuestDiagnostics and OperationalDiagnostics tie to the events that follow.
 */
package top.drararen.blackbox.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class GuestActivityTrace {
    private static final Set<Activity> TRACED = Collections.newSetFromMap(new WeakHashMap<>());

    private GuestActivityTrace() {
    }

    public static void install(Activity activity) {
        Window window = activity.getWindow();
        synchronized (TRACED) {
            if (window == null || window.getCallback() == null || !TRACED.add(activity)) {
                return;
            }
        }
        Window.Callback original = window.getCallback();
        String screen = OperationalDiagnostics.safe(activity.getClass().getName());
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (proxy, method, args) -> {
            if ("dispatchTouchEvent".equals(method.getName()) && args[0] instanceof MotionEvent
                    && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                long id = GuestDiagnostics.nextId();
                GuestDiagnostics.gesture(id);
                OperationalDiagnostics.interaction(id);
                GuestDiagnostics.event("TOUCH_DOWN", "gesture=" + id + " screen=" + screen);
            }
            return OriginalServiceCall.invoke(original, proxy, method, args);
        }));
    }
}
