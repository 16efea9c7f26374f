/*
 * Decides whether a package lookup comes from WebView provider loading. It returns true only for a
 * dotted package-style name when some stack frame's class is android.webkit.WebViewFactory.
 */
package top.drararen.blackbox.utils;

public final class WebViewPackagePolicy {
    private WebViewPackagePolicy() {
    }

    public static boolean frameworkProviderQuery(String packageName, StackTraceElement[] stack) {
        // Needs two or more segments: "com.example" passes; "android" and "a..b" fail.
        if (packageName == null || !packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                || stack == null) {
            return false;
        }
        for (StackTraceElement frame : stack) {
            if ("android.webkit.WebViewFactory".equals(frame.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
