/*
 * Caps events per 10-second window: 40 ordinary ones and, on a budget of their own, 20 bad ones,
 * so a flood of successes cannot hide a failure.
 */
package top.drararen.blackbox.utils;

public final class DiagnosticRateLimit {
    private long windowStart = -1;
    private int ordinary;
    private int bad;

    public synchronized boolean allow(long now, boolean badEvent) {
        if (windowStart < 0 || now - windowStart >= 10_000L || now < windowStart) {
            windowStart = now;
            ordinary = 0;
            bad = 0;
        }
        return badEvent ? bad++ < 20 : ordinary++ < 40;
    }
}
