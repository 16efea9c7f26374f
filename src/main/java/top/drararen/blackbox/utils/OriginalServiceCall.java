/*
 * Calls a method on the real service object rather than the proxy, refusing when that object is
 * missing or is the same as current. It rethrows the target's own exception, so callers see it
 * unwrapped.
 */
package top.drararen.blackbox.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class OriginalServiceCall {

    private OriginalServiceCall() {
    }

    public static Object invoke(Object original,
            Object current,
            Method method,
            Object[] args) throws Throwable {
        if (original == null || original == current) {
            throw new IllegalStateException("Original service unavailable or points to proxy");
        }
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException invocation) {
            throw invocation.getCause() != null ? invocation.getCause() : invocation;
        }
    }

    /** What a refused call answers instead: null, false or zero for the method's return type. */
    public static Object defaultResult(Method method) {
        Class<?> type = method.getReturnType();
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }
}
