/*
 * Runs a guest's IClipboard call on the real service under the host's identity: the first String
 * parameter (the calling package) becomes the host package, the String right after it (the
 * attribution tag) is cleared, and the first int after the package (the user id) becomes the host
 * user. A failing call is handed to the failure consumer and answered with the return type's
 * default value instead of reaching the guest.
 */
package top.drararen.blackbox.utils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class ClipboardQueryPolicy {
    private ClipboardQueryPolicy() {
    }

    public static Object invoke(Object original, Object proxy, Method method, Object[] args,
                                String hostPkg, int hostUserId, Consumer<Throwable> onFailure) {
        Object[] fixed = args == null ? null : args.clone();
        Class<?>[] types = method.getParameterTypes();
        int packageIndex = -1;
        for (int i = 0; fixed != null && i < types.length; i++) {
            if (packageIndex < 0 && types[i] == String.class) {
                packageIndex = i;
                fixed[i] = hostPkg;
                if (i + 1 < types.length && types[i + 1] == String.class) {
                    fixed[i + 1] = null;
                }
            } else if (packageIndex >= 0 && types[i] == int.class) {
                fixed[i] = hostUserId;
                break;
            }
        }
        try {
            return OriginalServiceCall.invoke(original, proxy, method, fixed);
        } catch (Throwable failure) {
            onFailure.accept(failure);
            return OriginalServiceCall.defaultResult(method);
        }
    }
}
