/*
 * Base of the system-service proxies: a Binder built on the real service binder whose local
 * interface is a java.lang.reflect.Proxy of the service's interfaces, handled by the subclass.
 * injectHook builds that proxy over getWho() and lets the subclass install it;
 * replaceSystemService puts this binder in ServiceManager's cache, so later lookups by name in
 * this process get it and, through queryLocalInterface, the proxy.
 */
package top.drararen.blackbox.fake.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BinderInvocationStub extends Binder implements InvocationHandler {
    private final IBinder base;
    private volatile Object proxyInvocation;

    protected BinderInvocationStub(IBinder base) {
        this.base = base;
    }

    protected abstract Object getWho();

    protected abstract void inject(Object baseInvocation, Object proxyInvocation);

    public abstract boolean isBadEnv();

    public Object getProxyInvocation() {
        return proxyInvocation;
    }

    /** Does nothing when the real service is missing or the environment is refused. */
    public void injectHook() {
        Object who = getWho();
        if (who == null || isBadEnv()) {
            return;
        }
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = who.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> contract : type.getInterfaces()) {
                interfaces.add(contract);
            }
        }
        proxyInvocation = Proxy.newProxyInstance(who.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), this);
        inject(who, proxyInvocation);
    }

    @SuppressWarnings("unchecked")
    protected void replaceSystemService(String name) {
        try {
            Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<String, IBinder>) cache.get(null)).put(name, this);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("service cache unavailable: " + name, failure);
        }
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        Object proxy = proxyInvocation;
        return proxy instanceof IInterface ? (IInterface) proxy : null;
    }

    /** Raw transactions, which bypass the proxy, go to the real service binder. */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return base != null && base.transact(code, data, reply, flags);
    }
}
