package black.android.app;

import top.drararen.blackreflection.BlackReflection;

public class BRActivity {
    public static ActivityContext get(Object __this) {
        return BlackReflection.create(ActivityContext.class, __this, false);
    }
}
