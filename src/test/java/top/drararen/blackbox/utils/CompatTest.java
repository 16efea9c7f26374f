/*
 * Robolectric tests for small engine utilities. IntentSanitizer must give a guest class loader to
 * the extras of both an intent and its selector, and ResolveInfoComparator must order resolve
 * results. WebViewPackagePolicy must recognise a framework WebView provider lookup from the call
 * stack, and OriginalServiceCall must surface the target's own exception. ApplicationContextBridge
 * must hold component callbacks registered before attachment and hand them to the real
 * application.
 */
package top.drararen.blackbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackbox.utils.compat.ApplicationContextBridge;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    /**
     * Builds a ResolveInfo with only the three fields the comparator is expected to read.
     */
    private static ResolveInfo info(int priority, int preferredOrder, boolean isDefault) {
        ResolveInfo info = new ResolveInfo();
        info.priority = priority;
        info.preferredOrder = preferredOrder;
        info.isDefault = isDefault;
        return info;
    }

    @Test
    public void helpersPrepareGuestIntentsAndLookups() throws Throwable {
        ClassLoader guest = new ClassLoader() {
        };
        Intent intent = new Intent("guest.OPEN").putExtra("note", 1);
        Intent selector = new Intent("guest.SELECT").putExtra("note", 2);
        intent.setSelector(selector);
        // Both the intent's extras and its selector's extras must end up with the guest loader.
        IntentSanitizer.restoreSanitizedClassExtras(intent, guest);
        assertSame(guest, intent.getExtras().getClassLoader());
        assertSame(guest, intent.getSelector().getExtras().getClassLoader());

        ResolveInfo low = info(0, 0, false), preferred = info(0, 5, false), fallback = info(0, 5, true), high = info(9, 0, false);
        List<ResolveInfo> list = new ArrayList<>(Arrays.asList(low, preferred, fallback, high));
        list.sort(ResolveInfoComparator.INSTANCE);
        // Priority 9 comes first. Among priority 0, preferredOrder 5 comes before 0, and between
        // two equal entries the one marked default comes first.
        assertEquals(Arrays.asList(high, fallback, preferred, low), list);

        StackTraceElement factory = new StackTraceElement("android.webkit.WebViewFactory", "getProviderInfo", null, 1);
        // True only for the WebView provider package when the stack holds
        // WebViewFactory.getProviderInfo. The "android" package or an empty stack gives false.
        assertTrue(WebViewPackagePolicy.frameworkProviderQuery("com.google.android.webview", new StackTraceElement[]{factory}));
        assertFalse(WebViewPackagePolicy.frameworkProviderQuery("android", new StackTraceElement[]{factory}));
        assertFalse(WebViewPackagePolicy.frameworkProviderQuery("com.google.android.webview", new StackTraceElement[0]));

    }

    @Test
    public void originalServiceCallUnwrapsTheTargetsFailure() throws Throwable {
        Callable<String> target = () -> {
            throw new IOException("remote");
        };
        try {
            // With null as the second argument, the target's own IOException is thrown instead of
            // a reflection wrapper.
            OriginalServiceCall.invoke(target, null, Callable.class.getMethod("call"), null);
            fail();
        } catch (IOException expected) {
            assertEquals("remote", expected.getMessage());
        }
        try {
            // Passing the target itself as the second argument gives an IllegalStateException
            // instead of a call.
            OriginalServiceCall.invoke(target, target, Callable.class.getMethod("call"), null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void bridgeReplaysEarlyRegistrationsOnTheRealApplication() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationContextBridge bridge = new ApplicationContextBridge(app.getBaseContext());
        List<Configuration> seen = new ArrayList<>();
        ComponentCallbacks callbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                seen.add(configuration);
            }

            @Override
            public void onLowMemory() {
            }
        };
        // Registered while the bridge is not yet attached to an application.
        bridge.registerComponentCallbacks(callbacks);
        // Before attachment the bridge serves as its own application context.
        assertSame(bridge, bridge.getApplicationContext());
        bridge.attachApplication(app);
        assertSame(app, bridge.getApplicationContext());
        Configuration configuration = new Configuration();
        // A configuration change on the real application reaches callbacks registered through the
        // bridge before attachment.
        app.onConfigurationChanged(configuration);
        assertEquals(1, seen.size());
        // Attaching the same application again is accepted, but attaching a different object, here
        // the bridge, throws IllegalArgumentException.
        bridge.attachApplication(app);
        try {
            bridge.attachApplication(bridge);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The application is shared by the test run, so the callbacks are removed before the test
        // ends.
        app.unregisterComponentCallbacks(callbacks);
    }
}
