package black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.IBinder;

import black.android.app.BRActivity;
import black.android.app.BRActivityThreadR;
import black.android.os.BRServiceManager;
import black.dalvik.system.VMRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.annotation.BClassName;
import top.drararen.blackreflection.annotation.BMethod;

@RunWith(RobolectricTestRunner.class)
public class MirrorsTest {
    @BClassName("android.app.NoSuchThing")
    interface Missing {
        @BMethod
        int count();
    }

    @Test
    public void mirrorsReachTheFrameworkClasses() throws Exception {
        assertSame(ActivityThread.class, BRActivityThreadR.getRealClass());

        Object runtime = BlackReflection.create(VMRuntime.class, null, true).getRuntime();
        assertSame(dalvik.system.VMRuntime.getRuntime(), runtime);
        VMRuntime bound = BlackReflection.create(VMRuntime.class, runtime, true);
        assertEquals(dalvik.system.VMRuntime.getRuntime().is64Bit(), bound.is64Bit());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        java.lang.reflect.Field token = Activity.class.getDeclaredField("mToken");
        token.setAccessible(true);
        IBinder expected = (IBinder) token.get(activity);
        assertNotNull(expected);
        assertSame(expected, BRActivity.get(activity).mToken());

        assertNotNull(BRServiceManager.get().getService("clipboard"));
    }

    @Test
    public void failuresGiveDefaultsOrThrowAsAsked() {
        assertEquals(0, BlackReflection.create(Missing.class, null, false).count());
        try {
            BlackReflection.create(Missing.class, null, true).count();
            fail();
        } catch (java.lang.reflect.UndeclaredThrowableException expected) {
            assertEquals(ClassNotFoundException.class, expected.getCause().getClass());
        }
        assertNull(BlackReflection.create(VMRuntime.class, null, false).is64Bit());
    }
}
