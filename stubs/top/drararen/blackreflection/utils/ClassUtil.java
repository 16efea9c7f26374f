/*
 * Stand-in for the reflection library's ClassUtil (not served by any registry this build
 * reaches), written from its callers in black.*.
 */
package top.drararen.blackreflection.utils;

import top.drararen.blackreflection.annotation.BClassName;

public final class ClassUtil {
    private ClassUtil() {
    }

    /** The real class named by the mirror interface's @BClassName, or null when it can't be loaded. */
    public static Class<?> classReady(Class<?> mirror) {
        BClassName name = mirror.getAnnotation(BClassName.class);
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name.value(), false, mirror.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
