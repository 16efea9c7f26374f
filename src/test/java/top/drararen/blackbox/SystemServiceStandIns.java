/*
 * Test stand-ins for the system clipboard and Bluetooth services, which Robolectric provides only
 * as empty proxies: registered before the engine starts, they keep clips per calling package and
 * user and remember the identity each call came with.
 */
package top.drararen.blackbox;

import android.bluetooth.IBluetooth;
import android.bluetooth.IBluetoothManager;
import android.content.AttributionSource;
import android.content.ClipData;
import android.content.IClipboard;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

public class SystemServiceStandIns extends BlackBoxApplication {
    /**
     * Static and kept for the whole JVM, keyed by "package/user" as the call arrived.
     */
    public static final Map<String, ClipData> clips = new HashMap<>();
    /**
     * The "package/user" key used by the latest set or get call, for tests to compare with the
     * host's identity.
     */
    public static volatile String lastClipboardCaller;
    /**
     * The attribution carried by the latest getProfileConnectionState call.
     */
    public static volatile AttributionSource lastBluetoothSource;

    @Override
    public void onCreate() {
        // Registration has to come before super.onCreate, so the engine finds these services when
        // it starts.
        ShadowServiceManager.addBinderService("clipboard", IClipboard.class, clipboard());
        ShadowServiceManager.addBinderService("bluetooth_manager", IBluetoothManager.class, bluetoothManager());
        super.onCreate();
    }

    /**
     * Wraps one handler as a dynamic proxy that implements only the given interface.
     */
    private static <T> T service(Class<T> contract, java.lang.reflect.InvocationHandler handler) {
        return contract.cast(Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract}, handler));
    }

    private static IClipboard clipboard() {
        return service(IClipboard.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setPrimaryClip":
                    // In setPrimaryClip the package is args[1] and the user is args[3], so a call
                    // for package p and user 0 is stored under "p/0".
                    lastClipboardCaller = args[1] + "/" + args[3];
                    clips.put(lastClipboardCaller, (ClipData) args[0]);
                    return null;
                case "getPrimaryClip":
                    // In getPrimaryClip the package is args[0] and the user is args[2], matching
                    // the key setPrimaryClip used.
                    lastClipboardCaller = args[0] + "/" + args[2];
                    return clips.get(lastClipboardCaller);
                case "hasPrimaryClip":
                    // Always refused, so tests can see how the engine reports a refused metadata
                    // query.
                    throw new SecurityException("clipboard metadata denied");
                default:
                    // Any other clipboard call answers false if it returns boolean, and null
                    // otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
            }
        });
    }

    private static IBluetoothManager bluetoothManager() {
        // One Binder stands for the adapter; registerAdapter returns it and the test turns it back
        // into the interface.
        Binder adapterBinder = new Binder();
        IBluetooth adapter = service(IBluetooth.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return adapterBinder;
                case "getProfileConnectionState":
                    lastBluetoothSource = (AttributionSource) args[1];
                    return 2;
                case "getSupportedProfiles":
                case "getName":
                    // Both are refused, so the engine's handling of an optional query can be
                    // compared with an ordinary one.
                    throw new SecurityException("BLUETOOTH_CONNECT denied");
                default:
                    return null;
            }
        });
        // Attaching the proxy under the IBluetooth descriptor makes queryLocalInterface, and
        // therefore IBluetooth.Stub.asInterface, return it in-process.
        adapterBinder.attachInterface(adapter, "android.bluetooth.IBluetooth");
        // registerAdapter returns the adapter binder for any callback; every other manager call
        // returns null.
        return service(IBluetoothManager.class, (proxy, method, args) ->
                "registerAdapter".equals(method.getName()) ? adapterBinder : null);
    }

    /**
     * Reads ServiceManager's private static sCache to get the binder cached under name, then asks
     * it for the local interface with the given descriptor. It returns null when nothing is cached
     * under that name.
     */
    static IInterface cachedService(String name, String descriptor) throws ReflectiveOperationException {
        java.lang.reflect.Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
        cache.setAccessible(true);
        android.os.IBinder binder = (android.os.IBinder) ((Map<?, ?>) cache.get(null)).get(name);
        return binder == null ? null : binder.queryLocalInterface(descriptor);
    }
}
