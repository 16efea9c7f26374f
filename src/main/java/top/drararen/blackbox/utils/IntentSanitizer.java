/*
 * Sets the given ClassLoader as the extras loader on an Intent and, recursively, on each nested
 * selector; a null intent or loader makes it do nothing.
 */
package top.drararen.blackbox.utils;

import android.content.Intent;

/** Applies the guest ClassLoader to an Intent's extras and to those of its selector. */
public final class IntentSanitizer {
    private IntentSanitizer() {}

    public static void restoreSanitizedClassExtras(Intent intent, ClassLoader loader) {
        if (intent == null || loader == null) return;
        intent.setExtrasClassLoader(loader);
        Intent selector = intent.getSelector();
        if (selector != null) restoreSanitizedClassExtras(selector, loader);
    }
}
