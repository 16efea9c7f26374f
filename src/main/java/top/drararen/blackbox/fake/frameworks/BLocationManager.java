/*
 * Fake-location setting per user and package: a pattern (CLOSE_MODE: the system location,
 * GLOBAL_MODE: one location for all guests, OWN_MODE: the package's own location) and the
 * locations it selects.
 */
package top.drararen.blackbox.fake.frameworks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.entity.location.BLocation;

public final class BLocationManager {
    public static final int CLOSE_MODE = 0;
    public static final int GLOBAL_MODE = 1;
    public static final int OWN_MODE = 2;

    private static final BLocationManager INSTANCE = new BLocationManager();
    private final Map<String, Integer> patterns = new ConcurrentHashMap<>();
    private final Map<String, BLocation> locations = new ConcurrentHashMap<>();
    private volatile BLocation globalLocation;

    private BLocationManager() {
    }

    public static BLocationManager get() {
        return INSTANCE;
    }

    /** True when the bound guest's pattern is anything but the system location. */
    public static boolean isFakeLocationEnable() {
        return get().getPattern(BActivityThread.getUserId(), BActivityThread.getAppPackageName()) != CLOSE_MODE;
    }

    private static String key(int userId, String pkg) {
        return userId + "/" + pkg;
    }

    public void setPattern(int userId, String pkg, int pattern) {
        patterns.put(key(userId, pkg), pattern);
    }

    public int getPattern(int userId, String pkg) {
        Integer pattern = pkg == null ? null : patterns.get(key(userId, pkg));
        return pattern == null ? CLOSE_MODE : pattern;
    }

    public void setLocation(int userId, String pkg, BLocation location) {
        if (location == null) {
            locations.remove(key(userId, pkg));
        } else {
            locations.put(key(userId, pkg), location);
        }
    }

    public void setGlobalLocation(BLocation location) {
        globalLocation = location;
    }

    /** The location the pattern selects, or null when it is the system's. */
    public BLocation getLocation(int userId, String pkg) {
        switch (getPattern(userId, pkg)) {
            case OWN_MODE:
                return locations.get(key(userId, pkg));
            case GLOBAL_MODE:
                return globalLocation;
            default:
                return null;
        }
    }
}
