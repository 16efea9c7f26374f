/*
 * The host Application named in the manifest: it starts the engine before any guest code runs.
 */
package top.drararen.blackbox;

import android.app.Application;

import top.drararen.blackbox.fake.service.IBluetoothManagerProxy;
import top.drararen.blackbox.fake.service.IClipboardProxy;
import top.drararen.blackbox.utils.GuestDiagnostics;
import top.drararen.blackbox.utils.OperationalDiagnostics;
import top.drararen.blackbox.utils.StackTraceFilter;

public class BlackBoxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BlackBoxCore.startUp(this);
        OperationalDiagnostics.init(this);
        GuestDiagnostics.init(this);
        StackTraceFilter.install();
        new IClipboardProxy().injectHook();
        new IBluetoothManagerProxy().injectHook();
    }
}
