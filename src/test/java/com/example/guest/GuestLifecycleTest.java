/*
 * Checks guest UI lifecycle tracking two ways. First a real Robolectric activity runs after a
 * guest application is bound, and the engine's shared snapshot counters are compared before and
 * after. Then GuestUiLifecycle is driven directly, with plain objects as activity and process
 * keys, to show which events it refuses to count.
 */
package com.example.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.IBinder;

import black.android.app.BRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.fake.frameworks.BActivityManager;
import top.drararen.blackbox.utils.GuestUiLifecycle;

@RunWith(RobolectricTestRunner.class)
public class GuestLifecycleTest {
    /**
     * An empty activity that is launched as the guest screen.
     */
    public static class GuestActivity extends Activity {
    }

    @Test
    public void guestScreensReachTheUiSnapshot() {
        // Binds a guest package with uid 10160 and user 0 before the activity starts.
        BActivityThread.bindApplication("com.example.guest", 10160, 0, "3.1");
        // The counters live in the engine and are shared across tests, so only differences from
        // this snapshot are asserted.
        GuestUiLifecycle.Snapshot before = BActivityManager.get().getGuestUiSnapshot();
        ActivityController<GuestActivity> controller = Robolectric.buildActivity(GuestActivity.class).setup();
        // A non-null token shows the activity was attached through the normal path.
        IBinder token = BRActivity.get(controller.get()).mToken();
        assertNotNull(token);

        GuestUiLifecycle.Snapshot shown = BActivityManager.get().getGuestUiSnapshot();
        assertEquals(before.created + 1, shown.created);
        assertEquals(before.resumed + 1, shown.resumed);
        assertEquals(GuestActivity.class.getName(), shown.screen);

        // The extra pause and resume add a second resume, and the destroy brings the active count
        // back to where it started.
        controller.pause().resume().pause().stop().destroy();
        GuestUiLifecycle.Snapshot gone = BActivityManager.get().getGuestUiSnapshot();
        assertEquals(before.resumed + 2, gone.resumed);
        assertEquals(before.destroyed + 1, gone.destroyed);
        assertEquals(before.active, gone.active);
    }

    @Test
    public void uiLifecycleCountsOnlyTrackedGuestTransitions() {
        GuestUiLifecycle lifecycle = new GuestUiLifecycle();
        Object process = new Object();
        Object activity = new Object();
        // Neither a resume for an activity that was never created nor a creation under the
        // engine's own package name is counted.
        lifecycle.event(activity, process, GuestUiLifecycle.RESUMED, "com.x.A", false, false);
        lifecycle.event(new Object(), process, GuestUiLifecycle.CREATED, "top.drararen.blackbox.Stub", false, false);
        assertEquals(0, lifecycle.snapshot().created + lifecycle.snapshot().resumed);

        lifecycle.event(activity, process, GuestUiLifecycle.CREATED, "com.x.A", false, false);
        // A resume reported by a different process object than the one the activity was created
        // under is ignored.
        lifecycle.event(activity, new Object(), GuestUiLifecycle.RESUMED, "com.x.A", false, false);
        assertEquals(0, lifecycle.snapshot().resumed);
        // A destroy whose first flag is true is counted as abandoned.
        lifecycle.event(activity, process, GuestUiLifecycle.DESTROYED, "com.x.A", true, false);
        assertEquals(1, lifecycle.snapshot().abandoned);

        Object rotated = new Object();
        lifecycle.event(rotated, process, GuestUiLifecycle.CREATED, "com.x.B", false, false);
        // Dropping the process removes its still-tracked activity. Afterwards one destruction is
        // counted and none remain active.
        lifecycle.forgetOwner(process);
        GuestUiLifecycle.Snapshot snapshot = lifecycle.snapshot();
        assertEquals(0, snapshot.active);
        assertEquals(1, snapshot.destroyed);
        assertFalse(GuestUiLifecycle.isGuestScreen(null));
        assertTrue(GuestUiLifecycle.isGuestScreen("com.x.B"));
    }
}
