/*
 * Engine-side activity bookkeeping: guest lifecycle reports feed the UI lifecycle counters.
 */
package top.drararen.blackbox.fake.frameworks;

import android.os.IBinder;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.utils.GuestUiLifecycle;

public final class BActivityManager {
    private static final BActivityManager INSTANCE = new BActivityManager();
    private final GuestUiLifecycle lifecycle = new GuestUiLifecycle();

    private BActivityManager() {
    }

    public static BActivityManager get() {
        return INSTANCE;
    }

    public void reportGuestActivityLifecycle(IBinder token, int state, String className,
                                             boolean finishing, boolean changingConfig) {
        lifecycle.event(token, BActivityThread.getBinding(), state, className, finishing, changingConfig);
    }

    public GuestUiLifecycle.Snapshot getGuestUiSnapshot() {
        return lifecycle.snapshot();
    }
}
