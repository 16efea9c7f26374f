package black.android.app;

import android.os.IBinder;

import top.drararen.blackreflection.annotation.BClassName;
import top.drararen.blackreflection.annotation.BField;

@BClassName("android.app.Activity")
public interface ActivityContext {
    @BField
    IBinder mToken();
}
