/*
 * Answers whether a location permission query concerns the running guest app while that app has a
 * fake location. The permission must be one of the three location permissions, fake location must
 * be switched on, and a location must exist for the guest's user and package. forPackage also
 * requires the guest's own package, and forUid requires either the guest uid or the host uid.
 */
package top.drararen.blackbox.fake.location;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.fake.frameworks.BLocationManager;

public final class VirtualLocationPermission {
    private VirtualLocationPermission() {
    }

    public static boolean isLocationPermission(Object value) {
        return "android.permission.ACCESS_FINE_LOCATION".equals(value)
                || "android.permission.ACCESS_COARSE_LOCATION".equals(value)
                || "android.permission.ACCESS_BACKGROUND_LOCATION".equals(value);
    }

    public static boolean forPackage(String permission, String requestedPackage) {
        String guestPackage = BActivityThread.getAppPackageName();
        return guestPackage != null
                && guestPackage.equals(requestedPackage)
                && enabled(permission);
    }

    public static boolean forUid(String permission, int requestedUid) {
        // Returns false when no guest package is known, even if the uid matches the host.
        if (BActivityThread.getAppPackageName() == null) {
            return false;
        }
        return (requestedUid == BActivityThread.getBUid() || requestedUid == BlackBoxCore.getHostUid())
                && enabled(permission);
    }

    private static boolean enabled(String permission) {
        if (!isLocationPermission(permission)) {
            return false;
        }
        try {
            return BLocationManager.isFakeLocationEnable()
                    && BLocationManager.get().getLocation(BActivityThread.getUserId(), BActivityThread.getAppPackageName()) != null;
        } catch (RuntimeException ignore) {
            return false;
        }
    }
}
