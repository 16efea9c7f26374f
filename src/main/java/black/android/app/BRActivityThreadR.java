/*
 * Each factory method wraps BlackReflection.create for ActivityThreadRStatic with a null receiver,
 * or for ActivityThreadRContext bound to the given object. The getWithException and get variants
 * differ only in the true or false flag they pass.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRActivityThreadR {
    public static ActivityThreadRStatic getWithException() {
        return BlackReflection.create(ActivityThreadRStatic.class, null, true);
    }

    public static ActivityThreadRStatic get() {
        return BlackReflection.create(ActivityThreadRStatic.class, null, false);
    }

    public static ActivityThreadRContext getWithException(Object __this) {
        return BlackReflection.create(ActivityThreadRContext.class, __this, true);
    }

    public static ActivityThreadRContext get(Object __this) {
        return BlackReflection.create(ActivityThreadRContext.class, __this, false);
    }

    /**
     * Hands the context interface, not a receiver, to ClassUtil.classReady.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(ActivityThreadRContext.class);
    }
}
