/*
 * Wraps the IBluetooth interface handed to the app: each call first goes to the prepare callback
 * with its arguments, then to the real target. An optional profile query (a get/is query about
 * profiles) that the service refuses is handed to the failure consumer and answered as
 * disconnected: 0, false or null for its return type.
 */
package top.drararen.blackbox.utils;

import android.os.IBinder;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class BluetoothQueryPolicy {
    private BluetoothQueryPolicy() {
    }

    public static boolean optionalProfileQuery(Method method) {
        return method != null && method.getName().matches("(get|is)\\w*Profiles?\\w*");
    }

    public static Object wrap(Class<?> contract, Object target, IBinder binder,
                              BiConsumer<Method, Object[]> prepare, Consumer<Throwable> onFailure) {
        return Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract},
                (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                if ("hashCode".equals(method.getName())) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(method.getName())) {
                    return args != null && args.length == 1 && proxy == args[0];
                }
                return "BluetoothQueryPolicy(" + contract.getName() + ")";
            }
            if ("asBinder".equals(method.getName()) && method.getParameterTypes().length == 0) {
                return binder;
            }
            prepare.accept(method, args);
            try {
                return OriginalServiceCall.invoke(target, proxy, method, args);
            } catch (SecurityException | android.os.RemoteException failure) {
                if (!optionalProfileQuery(method)) {
                    throw failure;
                }
                onFailure.accept(failure);
                return OriginalServiceCall.defaultResult(method);
            }
        });
    }
}
