/*
 * Marks the current thread as doing diagnostics work, so diagnostics do not record themselves.
 * Enters nest; active() stays true until the outermost one is closed.
 */
package top.drararen.blackbox.utils;

public final class DiagnosticContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DiagnosticContext() {
    }

    public static DiagnosticContext enter() {
        DEPTH.get()[0]++;
        return new DiagnosticContext();
    }

    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public void close() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }
}
