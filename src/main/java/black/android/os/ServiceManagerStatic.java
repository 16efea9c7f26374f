package black.android.os;

import android.os.IBinder;

import top.drararen.blackreflection.annotation.BClassName;
import top.drararen.blackreflection.annotation.BStaticMethod;

@BClassName("android.os.ServiceManager")
public interface ServiceManagerStatic {
    @BStaticMethod
    IBinder getService(String name);
}
