/*
 * The host app's identity, set once by the host Application when the engine starts; proxies
 * answer guest calls under this package, uid and user.
 */
package top.drararen.blackbox;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;

public final class BlackBoxCore {
    private static volatile Context context;
    private static volatile String hostPkg;
    private static volatile int hostUid;
    private static volatile int hostUserId;

    private BlackBoxCore() {
    }

    static void startUp(Context host) {
        context = host;
        hostPkg = host.getPackageName();
        hostUid = Process.myUid();
        hostUserId = UserHandle.getUserId(hostUid);
    }

    public static Context getContext() {
        return context;
    }

    public static String getHostPkg() {
        return hostPkg;
    }

    public static int getHostUid() {
        return hostUid;
    }

    public static int getHostUserId() {
        return hostUserId;
    }
}
