/*
 * Counts guest activity lifecycle events, keying each activity by its object and tying it to the
 * process object that reported its creation. An activity must be seen as CREATED before later
 * states count, and later events from a different process object are ignored. forgetOwner drops a
 * process's entries without counting them as destroyed. Every method is synchronized, so snapshot
 * returns a consistent set of counters, the live entry count and the last screen class seen.
 */
package top.drararen.blackbox.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GuestUiLifecycle {
    public static final int CREATED = 1;
    public static final int RESUMED = 2;
    public static final int PAUSED = 3;
    public static final int DESTROYED = 4;

    /**
     * Live activities, each from CREATED until DESTROYED or forgetOwner.
     */
    private final Map<Object, Entry> entries = new HashMap<>();
    private long created;
    private long resumed;
    private long destroyed;
    private long abandoned;
    /**
     * Class name of the last created, resumed or destroyed guest activity; empty until the first
     * one.
     */
    private String screen = "";

    /** Excludes BlackBox's own component classes. */
    public static boolean isGuestScreen(String componentClass) {
        return componentClass != null
                && !componentClass.startsWith("top.drararen.blackbox.")
                && !componentClass.startsWith("com.onebitmonochrome.blacksbbox.");
    }

    public synchronized void event(Object activity, Object process, int state,
                                   String componentClass, boolean finishing,
                                   boolean configurationChange) {
        if (activity == null || process == null || !isGuestScreen(componentClass)) return;
        Entry entry = entries.get(activity);
        if (state == CREATED) {
            // A repeated CREATED for an activity already tracked is ignored, so created counts it
            // once.
            if (entry != null) return;
            entries.put(activity, new Entry(process));
            created++;
            screen = componentClass;
            return;
        }
        // process is compared by reference; events for activities never created, or from another
        // process object, are dropped.
        if (entry == null || entry.process != process) return;

        if (state == RESUMED) {
            // resumed counts transitions into the resumed state, so two RESUMED events with no
            // PAUSED between them count once.
            if (!entry.resumed) {
                resumed++;
                entry.resumed = true;
                entry.everResumed = true;
            }
            screen = componentClass;
        } else if (state == PAUSED) {
            entry.resumed = false;
        } else if (state == DESTROYED) {
            entries.remove(activity);
            destroyed++;
            screen = componentClass;
            // Counts finishing activities that were never resumed and were not destroyed for a
            // configuration change, for example CREATED followed by DESTROYED with finishing=true.
            if (finishing && !configurationChange && !entry.everResumed) abandoned++;
        }
    }

    public synchronized void forgetOwner(Object process) {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) if (it.next().process == process) it.remove();
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(created, resumed, destroyed, abandoned, entries.size(), screen);
    }

    private static final class Entry {
        final Object process;
        boolean resumed;
        boolean everResumed;
        Entry(Object process) { this.process = process; }
    }

    public static final class Snapshot {
        public final long created;
        public final long resumed;
        public final long destroyed;
        public final long abandoned;
        public final int active;
        public final String screen;
        Snapshot(long created, long resumed, long destroyed, long abandoned, int active,
                 String screen) {
            this.created = created;
            this.resumed = resumed;
            this.destroyed = destroyed;
            this.abandoned = abandoned;
            this.active = active;
            this.screen = screen;
        }
    }
}
