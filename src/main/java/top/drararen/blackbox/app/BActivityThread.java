/*
 * The guest bound in this process: unbound (null package, uid and user -1) until bindApplication.
 */
package top.drararen.blackbox.app;

import android.app.Application;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.GuestLifecycleObserver;
import top.drararen.blackbox.utils.OperationalDiagnostics;

public final class BActivityThread {
    private static volatile String packageName;
    private static volatile int bUid = -1;
    private static volatile int userId = -1;
    /** One object per binding; lifecycle reports are tied to the binding that made them. */
    private static volatile Object binding;

    private BActivityThread() {
    }

    /** Binds a guest to this process and installs the lifecycle observer on the host Application. */
    public static void bindApplication(String guestPackage, int guestUid, int guestUserId, String version) {
        packageName = guestPackage;
        bUid = guestUid;
        userId = guestUserId;
        binding = new Object();
        OperationalDiagnostics.bindGuest(guestPackage, guestUserId, version);
        GuestLifecycleObserver.install((Application) BlackBoxCore.getContext());
    }

    public static String getAppPackageName() {
        return packageName;
    }

    public static int getBUid() {
        return bUid;
    }

    public static int getUserId() {
        return userId;
    }

    public static Object getBinding() {
        return binding;
    }
}
