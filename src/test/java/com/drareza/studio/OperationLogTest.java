/*
 * Tests OperationLog, which queues records per user and hands them out in batches until they are
 * acknowledged. The first test starts MainActivity with earlier process exits on record and a
 * handler already installed. It checks that startup logs the relevant exit, and that the
 * activity's uncaught-exception handler logs a crash and still passes it on. The second test fills
 * the queue to show that ordinary records are evicted before crashes, and that records without a
 * user go to any user.
 */
package com.drareza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationLogTest {
    /**
     * MainActivity installs its own default handler, so the one present before each test is kept
     * for restore.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Builds an exit record with a fixed pid of 77 and the given reason and timestamp.
     */
    private static ApplicationExitInfo exit(int reason, long at) {
        ApplicationExitInfo info = new ApplicationExitInfo();
        info.setReason(reason);
        info.setTimestamp(at);
        info.setPid(77);
        return info;
    }

    @Test
    public void crashesAndCrashExitsQueueUntilAcknowledged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        // Two exits are on record, but the batch holds only one exit, with reason=6, which is
        // REASON_ANR; the user-requested exit is not logged.
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 1_000));
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2_000));
        Throwable[] passedOn = new Throwable[1];
        // Stands in for the previously installed handler, to prove that the activity's handler
        // chains to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IllegalStateException crash = new IllegalStateException("album crash");
        // This is now the handler MainActivity installed during setup.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn[0]);

        // The current user id is kept in the "studio" preferences under "user", and batches are
        // filtered by it.
        String user = activity.getSharedPreferences("studio", Context.MODE_PRIVATE).getString("user", null);
        OperationLog log = new OperationLog(activity);
        JSONArray batch = log.batch(user);
        assertEquals(2, batch.length());
        assertEquals("android.process_exit", batch.getJSONObject(0).getString("action"));
        assertTrue(batch.getJSONObject(0).getString("detail").contains("reason=6"));
        assertEquals("android.uncaught", batch.getJSONObject(1).getString("action"));
        assertTrue(batch.getJSONObject(1).getString("detail").contains("IllegalStateException"));
        // Records belonging to one user are not handed to another.
        assertEquals(0, log.batch("someone-else").length());

        log.acknowledge(batch);
        assertEquals(0, log.batch(user).length());
        // Exits already seen are not recorded again.
        log.recordExits(user);
        assertEquals(0, log.batch(user).length());
    }

    @Test
    public void aFullQueueEvictsOrdinaryRecordsBeforeCrashes() throws Exception {
        OperationLog log = new OperationLog(RuntimeEnvironment.getApplication());
        log.record("owner", "android.uncaught", "crash", "first");
        // Floods the queue with 400 ordinary records after one crash, then adds a record with no
        // user.
        for (int i = 0; i < 400; i++) log.record("owner", "bridge.xhs_page", "navigation", "n=" + i);
        log.record(null, "bridge.xhsSave", "failed", "shared");

        JSONArray batch = log.batch("owner");
        // A batch holds 25 records here. The crash survived at the front, and the next record ends
        // in n=2, so n=0 and n=1 were the ones evicted.
        assertEquals(25, batch.length());
        assertEquals("crash", batch.getJSONObject(0).getString("outcome"));
        assertTrue(batch.getJSONObject(1).getString("detail").endsWith("n=2"));
        // The user-less record is handed to a user with no records of their own.
        assertEquals(1, log.batch("other").length());
    }
}
