/*
 * Plain JUnit tests of two argument-rewriting helpers, run without Robolectric. The Calls
 * interface exists only to supply Method objects whose parameter shapes match the service calls
 * being rewritten. RealLocationArguments must swap the guest's package, user and uid for the
 * host's in place. VirtualCellEventFilter must drop location events from an event list or mask and
 * report whether it changed anything.
 */
package top.drararen.blackbox.fake.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class LocationArgumentsTest {
    /**
     * Declared only for its method signatures; nothing implements it.
     */
    interface Calls {
        boolean isProviderEnabledForUser(String provider, String pkg, String tag, int flags, int userId);

        int checkPermission(String permission, String pkg, int userId);

        int checkUidPermission(String permission, Integer uid, Integer other);

        void listenWithEventList(String pkg, int[] events);

        void listen(String pkg, int mask, int events);
    }

    /**
     * Finds a method by name, which is unique here, and throws an AssertionError if it is missing.
     */
    private static Method method(String name) {
        for (Method method : Calls.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) return method;
        }
        throw new AssertionError(name);
    }

    @Test
    public void guestArgumentsBecomeTheHosts() {
        Object[] query = {"gps", "com.guest", "tag", 7, 10};
        RealLocationArguments.prepare(method("isProviderEnabledForUser"), query, "com.guest", "com.host", 0);
        // The package becomes the host's, the tag becomes null, the flags value 7 is kept, and
        // user 10 becomes 0.
        assertArrayEquals(new Object[]{"gps", "com.host", null, 7, 0}, query);

        Object[] check = {"android.permission.ACCESS_FINE_LOCATION", "com.guest", 10};
        // The arguments are the guest package, the host package, guest uid 10123, host uid 10001
        // and user 0.
        RealLocationArguments.preparePermission(method("checkPermission"), check, "com.guest", "com.host", 10123, 10001, 0);
        assertArrayEquals(new Object[]{"android.permission.ACCESS_FINE_LOCATION", "com.host", 0}, check);

        Object[] uid = {"android.permission.ACCESS_FINE_LOCATION", 10123, 10123};
        RealLocationArguments.preparePermission(method("checkUidPermission"), uid, "com.guest", "com.host", 10123, 10001, 0);
        // Only the first uid is replaced, from 10123 to 10001; the second Integer argument keeps
        // 10123.
        assertArrayEquals(new Object[]{"android.permission.ACCESS_FINE_LOCATION", 10001, 10123}, uid);
    }

    @Test
    public void cellEventsAreStrippedFromListsOrMasks() {
        Object[] list = {"com.guest", new int[]{1, 5, 11, 2}};
        // From the list 1, 5, 11, 2, the values 5 and 11 are removed, and true reports the change.
        assertTrue(VirtualCellEventFilter.stripLocationEvents(method("listenWithEventList"), list));
        assertArrayEquals(new int[]{1, 2}, (int[]) list[1]);
        Object[] clean = {"com.guest", new int[]{1, 2}};
        // Nothing to remove gives false.
        assertFalse(VirtualCellEventFilter.stripLocationEvents(method("listenWithEventList"), clean));

        Object[] mask = {"com.guest", 0x10, 0x411};
        // Only the last argument is filtered: 0x411 loses 0x410 and becomes 0x1, while the 0x10
        // before it is left alone.
        assertTrue(VirtualCellEventFilter.stripLocationEvents(method("listen"), mask));
        assertEquals(0x10, mask[1]);
        assertEquals(0x1, mask[2]);
        Object[] noArray = {"com.guest", null};
        // A null list is left null and reported as unchanged.
        assertFalse(VirtualCellEventFilter.stripLocationEvents(method("listenWithEventList"), noArray));
        assertNull(noArray[1]);
    }
}
