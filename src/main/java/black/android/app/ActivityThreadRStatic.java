package black.android.app;

import top.drararen.blackreflection.annotation.BClassName;

@BClassName("android.app.ActivityThread")
public interface ActivityThreadRStatic {
}
