/*
 * Changes telephony listen arguments in place so that cell location and cell info events are no
 * longer requested. It first looks for int[] parameters holding event ids and drops the two cell
 * event ids from each. Only when the method declares no int[] parameter does it fall back to
 * clearing two bits from the last int argument, treated as a listen mask.
 */
package top.drararen.blackbox.fake.location;

import java.lang.reflect.Method;

/**
 * Removes cell location and cell info events from telephony listen arguments.
 */
public final class VirtualCellEventFilter {
    /**
     * The EVENT values are ids matched inside int[] lists. The LISTEN values are bit flags cleared
     * from an int mask.
     */
    private static final int EVENT_CELL_LOCATION_CHANGED = 5;
    private static final int EVENT_CELL_INFO_CHANGED = 11;
    private static final int LISTEN_CELL_LOCATION = 0x10;
    private static final int LISTEN_CELL_INFO = 0x400;

    private VirtualCellEventFilter() {
    }

    /** Filters the event list or listen mask in {@code args} and returns whether it changed. */
    public static boolean stripLocationEvents(Method method, Object[] args) {
        if (method == null || args == null) {
            return false;
        }
        Class<?>[] types = method.getParameterTypes();
        // Arguments beyond the declared parameters are ignored, and so are parameters without
        // arguments.
        int n = Math.min(types.length, args.length);
        boolean changed = false;
        boolean hadArray = false;
        for (int i = 0; i < n; i++) {
            if (types[i] != int[].class) {
                continue;
            }
            // This is set before the argument check, so a method declaring int[] never takes the
            // mask path, even when its array argument is null.
            hadArray = true;
            if (!(args[i] instanceof int[])) {
                continue;
            }
            int[] old = (int[]) args[i];
            // A counting pass sizes the new array exactly. For example, {1, 5, 11, 2} keeps 2
            // entries and becomes {1, 2}.
            int count = 0;
            for (int event : old) {
                if (event != EVENT_CELL_LOCATION_CHANGED && event != EVENT_CELL_INFO_CHANGED) {
                    count++;
                }
            }
            if (count == old.length) {
                continue;
            }
            int[] filtered = new int[count];
            int index = 0;
            for (int event : old) {
                if (event != EVENT_CELL_LOCATION_CHANGED && event != EVENT_CELL_INFO_CHANGED) {
                    filtered[index++] = event;
                }
            }
            args[i] = filtered;
            changed = true;
        }
        if (hadArray) {
            return changed;
        }
        // For example, mask 0x411 loses 0x10 and 0x400 and becomes 0x1. Only the last int is
        // checked, so if it lacks both bits this returns false without looking at earlier ints.
        for (int i = n - 1; i >= 0; i--) {
            if (types[i] != int.class || !(args[i] instanceof Integer)) {
                continue;
            }
            int old = (Integer) args[i];
            int filtered = old & ~(LISTEN_CELL_LOCATION | LISTEN_CELL_INFO);
            if (old == filtered) {
                return false;
            }
            args[i] = filtered;
            return true;
        }
        return false;
    }
}
