package top.drararen.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.IBluetooth;
import android.bluetooth.IBluetoothManager;
import android.bluetooth.IBluetoothManagerCallback;
import android.content.AttributionSource;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IClipboard;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.entity.location.BLocation;
import top.drararen.blackbox.fake.frameworks.BLocationManager;
import top.drararen.blackbox.fake.location.VirtualLocationPermission;

@RunWith(RobolectricTestRunner.class)
@Config(application = SystemServiceStandIns.class)
public class EngineTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    @Test
    public void startSetsHostIdentityAndHooksClipboard() throws Exception {
        Context host = RuntimeEnvironment.getApplication();
        // The host package is fixed for this test build.
        assertEquals("com.drareza.studio", BlackBoxCore.getHostPkg());
        assertSame(host, BlackBoxCore.getContext());
        assertTrue(Proxy.isProxyClass(SystemServiceStandIns.cachedService("clipboard", "android.content.IClipboard").getClass()));
        assertTrue(Proxy.isProxyClass(SystemServiceStandIns.cachedService("bluetooth_manager", "android.bluetooth.IBluetoothManager").getClass()));
    }

    @Test
    public void guestClipRoundTripsUnderHostIdentity() throws Exception {
        ClipboardManager manager = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // ClipboardManager's private service field is read reflectively, so the test can call the
        // service the way a guest would.
        Field field = ClipboardManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        IClipboard service = (IClipboard) field.get(manager);
        assertTrue(Proxy.isProxyClass(service.getClass()));

        ClipData clip = ClipData.newPlainText("note", "guest text");
        service.setPrimaryClip(clip, "com.guest.app", "tag", 10, 0);
        String host = BlackBoxCore.getHostPkg() + "/" + BlackBoxCore.getHostUserId();
        assertEquals(host, SystemServiceStandIns.lastClipboardCaller);
        // The read with guest identity is rewritten the same way, so it finds the clip stored
        // under the host's key.
        assertSame(clip, service.getPrimaryClip("com.guest.app", null, 10, 0));
        // A refused metadata query is answered, not thrown to the guest.
        assertFalse(service.hasPrimaryClip("com.guest.app", null, 10, 0));
    }

    @Test
    public void bluetoothProfileQueriesRunUnderHostIdentity() throws Exception {
        IBluetoothManager manager = (IBluetoothManager) SystemServiceStandIns.cachedService("bluetooth_manager", "android.bluetooth.IBluetoothManager");
        Binder callbackBinder = new Binder();
        // A callback whose asBinder returns a real Binder and whose other methods return null.
        IBluetoothManagerCallback callback = (IBluetoothManagerCallback) Proxy.newProxyInstance(
                IBluetoothManagerCallback.class.getClassLoader(), new Class<?>[]{IBluetoothManagerCallback.class},
                (proxy, method, args) -> "asBinder".equals(method.getName()) ? callbackBinder : null);
        IBinder service = manager.registerAdapter(callback);
        IBluetooth adapter = IBluetooth.Stub.asInterface(service);
        assertTrue(Proxy.isProxyClass(adapter.getClass()));

        // A guest attribution with uid 10123, which must not reach the service as is.
        AttributionSource guest = new AttributionSource.Builder(10123).setPackageName("com.guest.app").build();
        assertEquals(2, adapter.getProfileConnectionState(1, guest));
        assertEquals(BlackBoxCore.getHostPkg(), SystemServiceStandIns.lastBluetoothSource.getPackageName());
        assertEquals(BlackBoxCore.getHostUid(), SystemServiceStandIns.lastBluetoothSource.getUid());
        // A refused optional profile query reads as none; other refusals reach the caller.
        assertEquals(0L, adapter.getSupportedProfiles(guest));
        try {
            adapter.getName(guest);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void locationPermissionFollowsTheGuestsFakeLocation() {
        // Binds the guest with uid 10150, so the permission checks below are about a running
        // guest.
        BActivityThread.bindApplication("com.guest.maps", 10150, 0, "2.0");
        assertFalse(VirtualLocationPermission.forPackage(FINE, "com.guest.maps"));
        BLocationManager.get().setPattern(0, "com.guest.maps", BLocationManager.OWN_MODE);
        // A location mode alone is not enough: the permission is granted only once a location is
        // also set.
        assertFalse(VirtualLocationPermission.forPackage(FINE, "com.guest.maps"));
        BLocationManager.get().setLocation(0, "com.guest.maps", new BLocation(31.2304, 121.4737));
        assertTrue(VirtualLocationPermission.forPackage(FINE, "com.guest.maps"));
        // With the guest's fake location active, a check made with the host's uid is granted too.
        assertTrue(VirtualLocationPermission.forUid(FINE, BlackBoxCore.getHostUid()));
        assertFalse(VirtualLocationPermission.forPackage(FINE, "com.other.app"));
        // Only location permissions are affected; another package or another permission stays
        // refused.
        assertFalse(VirtualLocationPermission.forPackage("android.permission.CAMERA", "com.guest.maps"));
        BLocationManager.get().setPattern(0, "com.guest.maps", BLocationManager.CLOSE_MODE);
        // Switching to CLOSE_MODE withdraws the permission and clears the stored location.
        assertFalse(VirtualLocationPermission.forPackage(FINE, "com.guest.maps"));
        assertNull(BLocationManager.get().getLocation(0, "com.guest.maps"));
    }
}
