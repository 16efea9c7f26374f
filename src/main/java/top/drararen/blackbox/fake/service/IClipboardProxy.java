/*
 * Replaces the "clipboard" system service with a proxy that routes IClipboard calls through
 * ClipboardQueryPolicy under the host package and user id. inject records the installed proxy, and
 * repairContext then points a ClipboardManager's cached service fields at it, so managers created
 * earlier also use the proxy. Failure reports share one 10-second throttle.
 */
package top.drararen.blackbox.fake.service;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;

import black.android.os.BRServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.hook.BinderInvocationStub;
import top.drararen.blackbox.utils.ClipboardQueryPolicy;
import top.drararen.blackbox.utils.OperationalDiagnostics;

public final class IClipboardProxy extends BinderInvocationStub {
    /**
     * Proxy from the last inject, volatile so repairContext on any thread sees it; while null,
     * repairContext does nothing.
     */
    private static volatile Object installed;
    /**
     * Throttles every failure report, whatever its label, to one per 10 seconds.
     */
    private static final AtomicLong lastReport = new AtomicLong();
    /**
     * Counts every metadata denial, including ones whose report is suppressed.
     */
    private static final AtomicLong denials = new AtomicLong();

    private final Object original;

    public IClipboardProxy() {
        this(BRServiceManager.get().getService("clipboard"));
    }

    private IClipboardProxy(IBinder base) {
        super(base);
        Object service = null;
        if (base != null) {
            try {
                // Resolved through the Stub's asInterface; a missing binder or any failure leaves
                // original null.
                service = Class.forName("android.content.IClipboard$Stub")
                        .getMethod("asInterface", IBinder.class)
                        .invoke(null, base);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                report("interface_unavailable", failure, 0L);
            }
        }
        original = service;
    }

    @Override
    protected Object getWho() {
        return original;
    }

    @Override
    protected void inject(Object baseInvocation, Object proxy) {
        replaceSystemService("clipboard");
        installed = proxy;
        // The host context's manager may already cache the real service, so it is repaired
        // immediately.
        repairContext(BlackBoxCore.getContext());
        report("installed", null, 0L);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        // Object methods are answered locally with identity semantics and a fixed toString label.
        if (method.getDeclaringClass() == Object.class) {
            if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(method.getName())) {
                return arguments != null && arguments.length == 1 && proxy == arguments[0];
            }
            return "GeoTwinClipboardCompatibility";
        }
        // asBinder returns this stub itself, so a lookup by the IClipboard descriptor through
        // queryLocalInterface resolves back to the proxy.
        if ("asBinder".equals(method.getName()) && method.getParameterTypes().length == 0) {
            return this;
        }
        return ClipboardQueryPolicy.invoke(original, proxy, method, arguments,
                BlackBoxCore.getHostPkg(), BlackBoxCore.getHostUserId(),
                failure -> report("metadata_denied_unavailable", failure, denials.incrementAndGet()));
    }

    @Override
    public boolean isBadEnv() {
        return false;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Only the IClipboard descriptor resolves to the proxy; any other descriptor gets null.
        return "android.content.IClipboard".equals(descriptor) ? (IInterface) getProxyInvocation() : null;
    }

    /**
     * For each of mService and sService that exists on ClipboardManager and whose type accepts the
     * proxy, the field is set to the proxy, with a null owner for static fields; a field already
     * holding the proxy is left alone.
     */
    public static void repairContext(Context context) {
        Object proxy = installed;
        if (context == null || proxy == null) {
            return;
        }
        try {
            Object manager = context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) {
                return;
            }
            for (String fieldName : new String[]{"mService", "sService"}) {
                try {
                    Field field = ClipboardManager.class.getDeclaredField(fieldName);
                    // The type check keeps Field.set from throwing IllegalArgumentException on a
                    // field of another type.
                    if (field.getType().isInstance(proxy)) {
                        field.setAccessible(true);
                        Object owner = Modifier.isStatic(field.getModifiers()) ? null : manager;
                        if (field.get(owner) != proxy) {
                            field.set(owner, proxy);
                        }
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("cache_unavailable", failure, 0L);
        }
    }

    /**
     * Success reports (null failure) are never throttled; with failures at 1000 and 8000 ms, the
     * second is dropped (7000 < 10000). count is written only when positive.
     */
    private static void report(String result, Throwable failure, long count) {
        if (failure != null) {
            long now = SystemClock.elapsedRealtime();
            long last = lastReport.get();
            if (last != 0L && now - last < 10_000L) {
                return;
            }
            if (!lastReport.compareAndSet(last, now)) {
                return;
            }
        }
        JSONObject details = new JSONObject();
        OperationalDiagnostics.put(details, "stage", "clipboard_metadata_query");
        OperationalDiagnostics.put(details, "result", result);
        if (count > 0L) {
            OperationalDiagnostics.put(details, "count", count);
        }
        if (failure != null) {
            OperationalDiagnostics.addException(details, failure);
        }
        OperationalDiagnostics.recordLater("operation_result", details, failure != null);
    }
}
