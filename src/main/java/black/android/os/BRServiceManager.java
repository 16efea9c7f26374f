package black.android.os;

import top.drararen.blackreflection.BlackReflection;

public class BRServiceManager {
    public static ServiceManagerStatic get() {
        return BlackReflection.create(ServiceManagerStatic.class, null, false);
    }
}
