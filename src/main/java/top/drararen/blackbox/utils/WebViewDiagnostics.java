/*
 * Records WebView provider metadata as diagnostic events, on demand and at most once per 30
 * seconds. request only raises a flag. sampleIfRequested consumes that flag and uses reflection to
 * read the static package info and provider instance of WebViewFactory. It emits one event per
 * fact through result. packageInfo can also be called directly with any object. Every event is a
 * JSON payload with the action, a result label, the package name under view_id, an optional count
 * and a fixed coverage tag.
 */
package top.drararen.blackbox.utils;

import android.content.pm.PackageInfo;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WebViewDiagnostics {
    private static final AtomicBoolean requested = new AtomicBoolean();
    /**
     * Elapsed-realtime milliseconds of the last sample taken; 0 means no sample yet, which skips
     * the throttle check.
     */
    private static long lastSample;

    private WebViewDiagnostics() {
    }

    public static void request() {
        requested.set(true);
    }

    public static void sampleIfRequested() {
        if (!requested.get()) return;
        long now = SystemClock.elapsedRealtime();
        // Throttle: with lastSample 100000 and now 120000 the gap is 20000 < 30000, so the call
        // returns and the flag stays set, letting a later call sample.
        if (lastSample != 0 && now - lastSample < 30_000) return;
        // The flag is cleared only once a sample really proceeds.
        requested.set(false);
        lastSample = now;
        try {
            // Passing false loads the class without running its static initializer.
            Class<?> factory = Class.forName("android.webkit.WebViewFactory", false,
                    WebViewDiagnostics.class.getClassLoader());
            Field packageField = factory.getDeclaredField("sPackageInfo");
            packageField.setAccessible(true);
            // The static field is read with a null receiver.
            PackageInfo provider = (PackageInfo) packageField.get(null);
            if (provider == null) {
                result("webview_provider_state", "provider_not_loaded_not_proof_of_failure", "", -1);
                return;
            }
            // A loaded provider yields two events here, its package and its version; the version
            // event omits count because it passes -1.
            packageInfo(provider, "webview_provider_package");
            result("webview_provider_version", OperationalDiagnostics.safe(provider.versionName), provider.packageName, -1);
            // A separate try block lets a failure to read the provider instance still be reported
            // with the known package name.
            try {
                Field providerField = factory.getDeclaredField("sProviderInstance");
                providerField.setAccessible(true);
                Object value = providerField.get(null);
                result("webview_provider_state", value == null ? "not_initialized_not_proof_of_failure"
                        : "initialized_not_page_success", provider.packageName, -1);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                result("webview_provider_state", "factory_state_unavailable", provider.packageName, -1);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Class lookup, field access or linkage failures all end here with an empty package
            // name.
            result("webview_provider_state", "factory_state_unavailable", "", -1);
        }
    }

    /**
     * Any non-PackageInfo value, null included, is reported as not_found. Otherwise count is the
     * number of shared library files, or 0 when applicationInfo or its list is null.
     */
    public static void packageInfo(Object value, String action) {
        if (!(value instanceof PackageInfo)) {
            result(action, "not_found", "", -1);
            return;
        }
        PackageInfo info = (PackageInfo) value;
        String[] libraries = info.applicationInfo == null ? null
                : info.applicationInfo.sharedLibraryFiles;
        result(action, "real_provider_package", info.packageName,
                libraries == null ? 0 : libraries.length);
    }

    /**
     * A negative count leaves the field out. Any Throwable is swallowed, so building or recording
     * the payload never fails a caller.
     */
    private static void result(String action, String result, String packageName, int count) {
        try {
            JSONObject payload = new JSONObject();
            OperationalDiagnostics.put(payload, "action", action);
            OperationalDiagnostics.put(payload, "result", result);
            OperationalDiagnostics.put(payload, "view_id", OperationalDiagnostics.safe(packageName));
            if (count >= 0) OperationalDiagnostics.put(payload, "count", count);
            OperationalDiagnostics.put(payload, "coverage", "provider_metadata_not_page_result");
            OperationalDiagnostics.recordLater("operation_result", payload, false);
        } catch (Throwable ignored) {
        }
    }

}
