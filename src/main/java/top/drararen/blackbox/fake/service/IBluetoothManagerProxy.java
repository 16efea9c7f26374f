/*
 * Replaces the "bluetooth_manager" system binder with a proxy so that each Bluetooth service
 * handed out by the manager, or announced to a manager callback, reaches the app wrapped in an
 * AdapterBinder whose interface proxy applies BluetoothQueryPolicy to profile queries. inject
 * swaps the service and, if BluetoothAdapter already holds a singleton, re-registers that
 * adapter's existing callback and rewrites its cached service fields. invoke wraps registerAdapter
 * and unregisterAdapter callback arguments in CallbackBinder and wraps the returned service.
 * CallbackBinder intercepts onBluetoothServiceUp both as a Java call and as a raw binder
 * transaction. Wrappers are memoized per underlying binder in weak maps, and failures go to
 * OperationalDiagnostics instead of propagating.
 */
package top.drararen.blackbox.fake.service;

import android.bluetooth.BluetoothAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import black.android.os.BRServiceManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.fake.hook.BinderInvocationStub;
import top.drararen.blackbox.utils.BinderTransactionResolver;
import top.drararen.blackbox.utils.BluetoothQueryPolicy;
import top.drararen.blackbox.utils.BluetoothServiceLock;
import top.drararen.blackbox.utils.OperationalDiagnostics;
import top.drararen.blackbox.utils.OriginalServiceCall;
import top.drararen.blackbox.utils.compat.ContextCompat;

public final class IBluetoothManagerProxy extends BinderInvocationStub {
    private static final String SERVICE = "bluetooth_manager";
    /**
     * Elapsed-realtime of the last emitted "profile_query_denied_disconnected" report, with 0
     * meaning none yet; being static, it throttles across all instances.
     */
    private static final AtomicLong lastDenial = new AtomicLong();
    /**
     * Incremented on every denial, including suppressed ones, so the next emitted report carries
     * the running total.
     */
    private static final AtomicLong denialCount = new AtomicLong();

    /**
     * Values are WeakReferences because each CallbackBinder holds its key binder strongly, and a
     * strong value would keep the WeakHashMap key reachable forever; all access synchronizes on
     * this map.
     */
    private final Map<IBinder, WeakReference<CallbackBinder>> callbacks = new WeakHashMap<>();
    /**
     * Same weak scheme as callbacks, keyed by the real IBluetooth binder; all access synchronizes
     * on this map.
     */
    private final Map<IBinder, WeakReference<AdapterBinder>> services = new WeakHashMap<>();
    /**
     * The real IBluetoothManager interface, or null when the binder or its Stub class is
     * unavailable; every forwarded call goes to it.
     */
    private final Object originalManager;

    private IBluetoothManagerProxy(IBinder base) {
        super(base);
        originalManager = asInterface("android.bluetooth.IBluetoothManager", base);
    }

    public IBluetoothManagerProxy() {
        // Fetched before replaceSystemService runs, so this is the real binder and not the proxy.
        this(BRServiceManager.get().getService(SERVICE));
    }

    @Override
    protected Object getWho() {
        return originalManager;
    }

    @Override
    protected void inject(Object baseInvocation, Object proxy) {
        // The service is replaced first, so the adapter fixes below already run with the installed
        // proxy as manager.
        replaceSystemService(SERVICE);
        BluetoothAdapter cachedAdapter = null;
        try {
            // Reads the static singleton without creating one, so an app that never touched
            // Bluetooth gets no adapter built here; a missing field or failed read leaves null.
            cachedAdapter = (BluetoothAdapter) field(BluetoothAdapter.class, "sAdapter").get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            if (cachedAdapter != null) {
                // rebindExisting installs freshly registered, wrapped services first;
                // repairAdapter then wraps whatever unwrapped value remains and points
                // mManagerService at the proxy.
                rebindExisting(cachedAdapter, proxy);
                repairAdapter(cachedAdapter, proxy);
            }
            report(cachedAdapter == null ? "installed_without_creating_adapter" : "installed", null);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("cached_adapter_unavailable", failure);
        }
    }

    @Override
    public boolean isBadEnv() {
        return false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] rawArguments) throws Throwable {
        // Cloned so substituting the callback never mutates the caller's argument array.
        Object[] arguments = rawArguments == null ? null : rawArguments.clone();
        if ("registerAdapter".equals(method.getName()) || "unregisterAdapter".equals(method.getName())) {
            for (int index = 0; arguments != null && index < arguments.length; index++) {
                // Both the runtime value and the declared parameter type are checked, so only the
                // callback parameter is replaced.
                if (arguments[index] instanceof IInterface
                        && method.getParameterTypes()[index].getName().equals("android.bluetooth.IBluetoothManagerCallback")) {
                    try {
                        CallbackBinder callback = callback((IInterface) arguments[index]);
                        // The cast verifies the wrapper implements the declared type; on any
                        // failure the original callback stays and the call still proceeds.
                        arguments[index] = method.getParameterTypes()[index].cast(callback.interfaceProxy);
                    } catch (ReflectiveOperationException | RemoteException | RuntimeException failure) {
                        report("callback_interface_unavailable", failure);
                    }
                }
            }
        }
        // The real service is always called, with callback arguments possibly swapped for
        // wrappers.
        Object result = OriginalServiceCall.invoke(originalManager, proxy, method, arguments);
        if ("registerAdapter".equals(method.getName())) {
            try {
                // A raw binder result is returned as the AdapterBinder itself, while an interface
                // result is returned as the wrapper's policy proxy; if wrapping fails the real
                // result is returned.
                if (result instanceof IBinder) {
                    return adapter((IBinder) result);
                }
                if (result instanceof IInterface) {
                    return adapter(((IInterface) result).asBinder()).interfaceProxy;
                }
            } catch (ReflectiveOperationException | RemoteException | RuntimeException failure) {
                report("returned_service_unavailable", failure);
            }
        }
        return result;
    }

    /**
     * Returns the same CallbackBinder for the same underlying binder, so registering and later
     * unregistering one callback pass the same wrapper binder.
     */
    private CallbackBinder callback(IInterface callback) throws ReflectiveOperationException, RemoteException {
        synchronized (callbacks) {
            IBinder key = callback.asBinder();
            WeakReference<CallbackBinder> reference = callbacks.get(key);
            // The reference may already be cleared by garbage collection, in which case a new
            // wrapper is built and replaces the stale entry.
            CallbackBinder wrapper = reference == null ? null : reference.get();
            if (wrapper == null) {
                wrapper = new CallbackBinder(callback);
                callbacks.put(key, new WeakReference<>(wrapper));
            }
            return wrapper;
        }
    }

    private AdapterBinder adapter(IBinder service) throws ReflectiveOperationException, RemoteException {
        // Already-wrapped binders are returned as is, which keeps wrapping idempotent.
        if (service instanceof AdapterBinder) {
            return (AdapterBinder) service;
        }
        synchronized (services) {
            WeakReference<AdapterBinder> reference = services.get(service);
            AdapterBinder wrapper = reference == null ? null : reference.get();
            if (wrapper == null) {
                wrapper = new AdapterBinder(service);
                services.put(service, new WeakReference<>(wrapper));
            }
            return wrapper;
        }
    }

    /**
     * Loads the AIDL Stub class by name and calls its static asInterface; a null binder or any
     * reflective failure yields null, and failures are reported.
     */
    private static Object asInterface(String descriptor, IBinder binder) {
        if (binder == null) {
            return null;
        }
        try {
            return Class.forName(descriptor + "$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report("interface_unavailable", failure);
            return null;
        }
    }

    /**
     * Private framework fields need setAccessible; NoSuchFieldException lets callers skip fields
     * that a given platform release lacks.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The unchecked cast to T is erased, so a checked exception escapes a method that cannot
     * declare it; used where an override signature forbids RemoteException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwOriginal(Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * Proxy routes only hashCode, equals and toString through its handler, so any call that is
     * neither hashCode nor equals is toString; equality and hashing are identity-based.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] arguments) {
        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(method.getName())) {
            return arguments != null && arguments.length == 1 && proxy == arguments[0];
        }
        return "GeoTwinBluetoothCompatibility";
    }

    /**
     * A static field is paired with sServiceLock and a null owner, an instance field with
     * mServiceLock on the adapter; the assignment runs inside BluetoothServiceLock.write with that
     * lock object and its declared type.
     */
    private static void setCachedService(BluetoothAdapter adapter, String fieldName, Object proxy)
            throws ReflectiveOperationException {
        Field field = field(BluetoothAdapter.class, fieldName);
        boolean staticField = Modifier.isStatic(field.getModifiers());
        String lockName = staticField ? "sServiceLock" : "mServiceLock";
        Field lockField = field(BluetoothAdapter.class, lockName);
        BluetoothServiceLock.write(lockField.get(staticField ? null : adapter),
                lockField.getType(), () -> field.set(staticField ? null : adapter, proxy));
    }

    /**
     * For each of mService and sService, an IInterface value is replaced by its wrapper's proxy
     * under the matching lock, while null or non-interface values stay; a missing field or lock
     * field skips that name, and mManagerService is then set to the given manager when it exists.
     */
    private void repairAdapter(BluetoothAdapter adapter, Object manager) throws ReflectiveOperationException {
        if (adapter == null) {
            return;
        }
        for (String fieldName : new String[]{"mService", "sService"}) {
            try {
                Field field = field(BluetoothAdapter.class, fieldName);
                boolean staticField = Modifier.isStatic(field.getModifiers());
                String lockName = staticField ? "sServiceLock" : "mServiceLock";
                Field lockField = field(BluetoothAdapter.class, lockName);
                BluetoothServiceLock.write(lockField.get(staticField ? null : adapter),
                        lockField.getType(), () -> {
                    // The current value is read inside the lock, so the replacement is based on
                    // what the field holds at write time.
                    Object current = field.get(staticField ? null : adapter);
                    try {
                        if (current instanceof IInterface) {
                            field.set(staticField ? null : adapter,
                                    adapter(((IInterface) current).asBinder()).interfaceProxy);
                        }
                    } catch (RemoteException failure) {
                        report("cached_service_unavailable", failure);
                    }
                });
            } catch (NoSuchFieldException ignored) {
            }
        }
        try {
            field(BluetoothAdapter.class, "mManagerService").set(adapter, manager);
        } catch (NoSuchFieldException ignored) {
        }
    }

    /**
     * Moves the callback the adapter registered before the hook onto the proxy, so the service it
     * receives is wrapped.
     */
    private void rebindExisting(BluetoothAdapter adapter, Object manager) throws ReflectiveOperationException {
        Object callback;
        try {
            // The static sManagerCallback is tried first, then the instance mManagerCallback; if
            // neither exists, NoSuchFieldException reaches inject, which reports
            // cached_adapter_unavailable.
            callback = field(BluetoothAdapter.class, "sManagerCallback").get(null);
        } catch (NoSuchFieldException missingStatic) {
            callback = field(BluetoothAdapter.class, "mManagerCallback").get(adapter);
        }
        if (!(callback instanceof IInterface)) {
            return;
        }
        try {
            // Building the wrapper up front means a failure here skips both unregister and
            // re-register, leaving the existing registration untouched.
            callback((IInterface) callback);
            for (Method method : Class.forName("android.bluetooth.IBluetoothManager").getMethods()) {
                if ("unregisterAdapter".equals(method.getName()) && method.getParameterTypes().length == 1) {
                    // Calls the real manager directly with the raw callback, bypassing invoke, so
                    // the registration made before the hook is removed.
                    OriginalServiceCall.invoke(originalManager, null, method, new Object[]{callback});
                }
            }
            for (Method method : Class.forName("android.bluetooth.IBluetoothManager").getMethods()) {
                if ("registerAdapter".equals(method.getName()) && method.getParameterTypes().length == 1) {
                    // Going through invoke wraps the callback in its CallbackBinder and the
                    // returned service in an AdapterBinder.
                    Object result = invoke(manager, method, new Object[]{callback});
                    if (result instanceof IBinder) {
                        // A raw AdapterBinder result becomes the policy proxy here, because
                        // Stub.asInterface first calls queryLocalInterface, which returns the
                        // interface attached under this descriptor.
                        result = asInterface("android.bluetooth.IBluetooth", (IBinder) result);
                    }
                    if (result instanceof IInterface) {
                        try {
                            // sService may be absent and is skipped, while a missing mService
                            // throws into the catch below.
                            setCachedService(adapter, "sService", result);
                        } catch (NoSuchFieldException ignored) {
                        }
                        setCachedService(adapter, "mService", result);
                    }
                }
            }
        } catch (Throwable failure) {
            // Throwable is caught because invoke declares it, so no failure escapes inject from
            // here.
            report("existing_callback_rebind_unavailable", failure);
        }
    }

    /**
     * Only the denial label is throttled, to one record per 10 seconds: with denials at 20000,
     * 25000 and 31000 ms, the 25000 one is dropped (5000 < 10000) but still counted, and the 31000
     * record carries count 3. compareAndSet lets just one of several racing callers emit. The
     * whole body is guarded so reporting never throws.
     */
    private static void report(String result, Throwable failure) {
        try {
            long count = 0L;
            if ("profile_query_denied_disconnected".equals(result)) {
                count = denialCount.incrementAndGet();
                long now = SystemClock.elapsedRealtime();
                long last = lastDenial.get();
                if (last != 0L && now - last < 10_000L) {
                    return;
                }
                if (!lastDenial.compareAndSet(last, now)) {
                    return;
                }
            }
            JSONObject details = new JSONObject();
            OperationalDiagnostics.put(details, "stage", "bluetooth_profile_query");
            OperationalDiagnostics.put(details, "result", result);
            if (count > 0L) {
                OperationalDiagnostics.put(details, "count", count);
            }
            if (failure != null) {
                OperationalDiagnostics.addException(details, failure);
            }
            // The last argument is true only when a failure is attached.
            OperationalDiagnostics.recordLater("operation_result", details, failure != null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stands in locally for the real IBluetooth binder: raw transactions, liveness checks and
     * death links go to the real binder, while in-process interface lookups find the policy proxy
     * attached under the IBluetooth descriptor.
     */
    private final class AdapterBinder extends Binder {
        final IBinder original;
        final IInterface interfaceProxy;

        AdapterBinder(IBinder base) throws ReflectiveOperationException, RemoteException {
            original = base;
            // A null interface throws, and callers catch this and keep the unwrapped service.
            Object fixed = asInterface("android.bluetooth.IBluetooth", base);
            if (fixed == null) {
                throw new IllegalStateException("Bluetooth interface unavailable");
            }
            Class<?> contract = Class.forName("android.bluetooth.IBluetooth");
            // The middle lambda receives each intercepted method and its arguments and, for
            // optional profile queries, rewrites any AttributionSource argument to the host
            // package and uid; the last lambda reports failures that BluetoothQueryPolicy hands it
            // under the throttled denial label.
            interfaceProxy = (IInterface) BluetoothQueryPolicy.wrap(contract, fixed,
                    this, (method, arguments) -> {
                if (BluetoothQueryPolicy.optionalProfileQuery(method) && arguments != null) {
                    for (Object argument : arguments) {
                        if (argument != null
                                && "android.content.AttributionSource".equals(argument.getClass().getName())) {
                            try {
                                ContextCompat.fixAttributionSourceState(argument,
                                        BlackBoxCore.getHostPkg(), BlackBoxCore.getHostUid());
                            } catch (RuntimeException failure) {
                                report("caller_identity_unavailable", failure);
                            }
                        }
                    }
                }
            }, failure -> report("profile_query_denied_disconnected", failure));
            // attachInterface makes queryLocalInterface return interfaceProxy for this descriptor,
            // so Stub.asInterface in this process yields the proxy and not a remote stub.
            attachInterface(interfaceProxy, "android.bluetooth.IBluetooth");
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Raw transactions bypass the policy proxy and go straight to the real service binder.
            return original.transact(code, data, reply, flags);
        }

        @Override
        public boolean pingBinder() {
            return original.pingBinder();
        }

        @Override
        public boolean isBinderAlive() {
            return original.isBinderAlive();
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            try {
                original.linkToDeath(recipient, flags);
            } catch (RemoteException failure) {
                // linkToDeath cannot declare RemoteException in this override, so the original
                // exception is rethrown unchanged.
                throwOriginal(failure);
            }
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return original.unlinkToDeath(recipient, flags);
        }
    }

    /**
     * Wraps an app's IBluetoothManagerCallback: Java-level calls arrive through interfaceProxy,
     * and raw binder transactions from the manager through onTransact.
     */
    private final class CallbackBinder extends Binder {
        final IBinder original;
        final IInterface interfaceProxy;
        /**
         * Transaction code of onBluetoothServiceUp, resolved from the Stub class.
         */
        final int serviceUp;

        CallbackBinder(IInterface callback) throws ReflectiveOperationException, RemoteException {
            original = callback.asBinder();
            Class<?> contract = Class.forName("android.bluetooth.IBluetoothManagerCallback");
            interfaceProxy = (IInterface) Proxy.newProxyInstance(contract.getClassLoader(),
                    new Class<?>[]{contract}, (proxy, method, arguments) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(proxy, method, arguments);
                }
                if ("asBinder".equals(method.getName())) {
                    // asBinder returns this CallbackBinder, so the manager is handed this binder
                    // rather than the app's.
                    return this;
                }
                Object[] fixedArguments = arguments == null ? null : arguments.clone();
                if ("onBluetoothServiceUp".equals(method.getName())
                        && fixedArguments != null && fixedArguments.length == 1
                        && fixedArguments[0] != null) {
                    try {
                        if (fixedArguments[0] instanceof IBinder) {
                            // A raw binder is replaced by the AdapterBinder itself and an
                            // interface by its proxy; on failure the original argument is passed
                            // on.
                            fixedArguments[0] = adapter((IBinder) fixedArguments[0]);
                        } else if (fixedArguments[0] instanceof IInterface) {
                            fixedArguments[0] = adapter(((IInterface) fixedArguments[0]).asBinder()).interfaceProxy;
                        }
                    } catch (ReflectiveOperationException | RemoteException | RuntimeException failure) {
                        report("service_up_interface_unavailable", failure);
                    }
                }
                // The call is forwarded to the app's own callback object.
                return OriginalServiceCall.invoke(callback, proxy, method, fixedArguments);
            });
            serviceUp = BinderTransactionResolver.resolve(
                    Class.forName("android.bluetooth.IBluetoothManagerCallback$Stub"), "onBluetoothServiceUp");
            attachInterface(interfaceProxy, "android.bluetooth.IBluetoothManagerCallback");
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every other transaction code is forwarded unchanged.
            if (code != serviceUp) {
                return original.transact(code, data, reply, flags);
            }
            // Rebuild the parcel so the announced Bluetooth service is replaced by its wrapper.
            Parcel rewritten = Parcel.obtain();
            // The starting position is kept so data can be rewound for the fallback path.
            int start = data.dataPosition();
            try {
                boolean usedRewritten = false;
                try {
                    // A mismatched token makes enforceInterface throw SecurityException, a
                    // RuntimeException, so the original parcel is forwarded instead.
                    data.enforceInterface("android.bluetooth.IBluetoothManagerCallback");
                    IBinder binder = data.readStrongBinder();
                    rewritten.writeInterfaceToken("android.bluetooth.IBluetoothManagerCallback");
                    // A null binder stays null; otherwise the wrapper binder takes its place.
                    rewritten.writeStrongBinder(binder == null ? null : adapter(binder));
                    int remaining = data.dataAvail();
                    if (remaining > 0) {
                        // Copies any bytes after the binder so trailing arguments are preserved.
                        rewritten.appendFrom(data, data.dataPosition(), remaining);
                    }
                    usedRewritten = true;
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    report("callback_wrap_unavailable", failure);
                }
                // Rewound so that, on fallback, the callee reads the original parcel from its
                // start.
                data.setDataPosition(start);
                return original.transact(code, usedRewritten ? rewritten : data, reply, flags);
            } finally {
                // The position is restored again for the caller, and the rewritten parcel is
                // recycled only after transact has returned.
                data.setDataPosition(start);
                rewritten.recycle();
            }
        }
    }
}
