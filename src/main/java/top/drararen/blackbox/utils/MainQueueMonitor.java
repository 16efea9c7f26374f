/*
 * tick is called repeatedly. With no ping outstanding it records the send time and returns PING;
 * once a ping has been outstanding for at least 4000 ms it returns STALL, at most once per 10000
 * ms. acknowledge returns the round-trip time and clears the ping, and cancel clears it without
 * measuring.
 */
package top.drararen.blackbox.utils;

/** Thread-safe state for main-queue ping round trips and stall reports. */
public final class MainQueueMonitor {
    public static final int NONE = 0;
    public static final int PING = 1;
    public static final int STALL = 2;

    /**
     * -1 means no ping is outstanding; lastReport survives across pings, so the 10000 ms spacing
     * of STALL spans them.
     */
    private long sent = -1;
    private long lastReport = -1;

    public synchronized int tick(long now) {
        if (sent < 0) {
            sent = now;
            return PING;
        }
        if (now - sent >= 4_000L && (lastReport < 0 || now - lastReport >= 10_000L)) {
            lastReport = now;
            return STALL;
        }
        return NONE;
    }

    public synchronized long delay(long now) {
        return sent < 0 ? 0 : Math.max(0, now - sent);
    }

    public synchronized long acknowledge(long now) {
        long value = delay(now);
        sent = -1;
        return value;
    }

    public synchronized void cancel() {
        sent = -1;
    }
}
