/*
 * Stand-in for the reflection library the black.* mirrors are written against (not served by any
 * registry this build reaches), written from those callers alone. create returns a proxy of a
 * mirror interface: each @BStaticMethod member calls the static method of the same name and
 * parameter types on the class named by @BClassName, each @BMethod member calls it on the
 * receiver, and each @BField member reads the field of that name on the receiver.
 */
package top.drararen.blackreflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import top.drararen.blackreflection.annotation.BField;
import top.drararen.blackreflection.annotation.BMethod;
import top.drararen.blackreflection.annotation.BStaticMethod;
import top.drararen.blackreflection.utils.ClassUtil;

public final class BlackReflection {
    private BlackReflection() {
    }

    /**
     * With withException false a failed call gives null, or the default value for a primitive
     * return type; with true the failure is thrown, unwrapped from InvocationTargetException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> mirror, Object receiver, boolean withException) {
        return (T) Proxy.newProxyInstance(mirror.getClassLoader(), new Class<?>[]{mirror},
                (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(receiver == null ? mirror : receiver, args);
            }
            try {
                return call(mirror, receiver, method, args);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof InvocationTargetException
                        && failure.getCause() != null ? failure.getCause() : failure;
                if (withException) {
                    throw cause;
                }
                return defaultValue(method.getReturnType());
            }
        });
    }

    private static Object call(Class<?> mirror, Object receiver, Method method, Object[] args)
            throws ReflectiveOperationException {
        Class<?> real = ClassUtil.classReady(mirror);
        if (real == null) {
            throw new ClassNotFoundException(mirror.getName());
        }
        if (method.isAnnotationPresent(BField.class)) {
            Field field = findField(real, method.getName());
            return field.get(receiver);
        }
        boolean isStatic = method.isAnnotationPresent(BStaticMethod.class);
        if (!isStatic && !method.isAnnotationPresent(BMethod.class)) {
            throw new NoSuchMethodException("unannotated mirror member " + method.getName());
        }
        Method target = findMethod(real, method.getName(), method.getParameterTypes());
        return target.invoke(isStatic ? null : receiver, args);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] parameters)
            throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }
}
