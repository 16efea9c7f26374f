/*
 * Rewrites the package and uid an AttributionSource (through its AttributionSourceState) or an
 * AttributionSourceState carries, so a call is attributed to the host.
 */
package top.drararen.blackbox.utils.compat;

import java.lang.reflect.Field;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static void fixAttributionSourceState(Object source, String pkg, int uid) {
        if (source == null) {
            return;
        }
        try {
            Object state = source;
            if ("android.content.AttributionSource".equals(source.getClass().getName())) {
                Field field = source.getClass().getDeclaredField("mAttributionSourceState");
                field.setAccessible(true);
                state = field.get(source);
            }
            state.getClass().getField("packageName").set(state, pkg);
            state.getClass().getField("uid").setInt(state, uid);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("AttributionSource unavailable", failure);
        }
    }
}
