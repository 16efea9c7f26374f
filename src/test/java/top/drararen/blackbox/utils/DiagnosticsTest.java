/*
 * Robolectric tests for the diagnostics layer: an owner-scoped queue of operational records, the
 * guest trace export, process exit reports, runtime sampling with memory policy, and the network
 * trace wrapper around socket calls. Tests that need a guest package bind one through
 * BActivityThread.bindApplication before recording. Results are read back through pending,
 * queueHealth, the appendTo exports or the NetworkObservation counters. Counters and rate limits
 * outlive a single test, so assertions compare against snapshots, use fresh owners, or rely on the
 * clock advance made in configure.
 */
package top.drararen.blackbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import top.drararen.blackbox.app.BActivityThread;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Sixty-four characters; the malformed-scope check later shows the scope's shape decides
     * whether recording is active at all.
     */
    private static final String OWNER = "ab".repeat(32);
    /**
     * Static so the count survives the new instance JUnit makes per test; it is incremented before
     * use, so the first test advances 11 s, the second 22 s, and so on.
     */
    private static int tests;
    private Context context;

    @Before
    public void configure() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so a test that switches owner or breaks the scope does not leak
        // that setting into the next one.
        OperationalDiagnostics.configure(context, OWNER);
        // The clock restarts with each test, the rate limits do not: each test gets a later window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11L * ++tests));
    }

    /**
     * Records reach the queue asynchronously, so this polls up to 200 times at 25 ms (about five
     * seconds); the final assert fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A fresh stream per call, so a second call sees events recorded after the first.
     */
    private static String trace() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GuestDiagnostics.appendTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Index of the first record whose event or detail action is the given name, or -1. */
    private static int find(JSONArray records, String name) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // Matches either a top-level event such as guest_exception or a detail action such as
            // export.
            if (name.equals(record.optString("event")) || name.equals(record.optJSONObject("detail").optString("action"))) return i;
        }
        return -1;
    }

    @Test
    public void recordsQueueUntilAcknowledged() throws Exception {
        // An owner of its own: records queued by earlier tests are not this owner's.
        String owner = "ef".repeat(32);
        OperationalDiagnostics.configure(context, owner);
        BActivityThread.bindApplication("com.guest.queue", 10190, 0, "1.0");
        JSONObject detail = new JSONObject().put("action", "export").put("result", "failed");
        OperationalDiagnostics.record("operation_result", detail, false);
        OperationalDiagnostics.exception("uncaught_main", new IllegalStateException("boom"));
        // Both records must be present before the ordering is checked, since they may arrive
        // separately.
        await(() -> find(OperationalDiagnostics.pending(owner), "export") >= 0
                && find(OperationalDiagnostics.pending(owner), "guest_exception") >= 0);

        JSONArray pending = OperationalDiagnostics.pending(owner);
        int crash = find(pending, "guest_exception");
        // The guest's crash is essential and handed out ahead of the ordinary record.
        assertTrue(crash < find(pending, "export"));
        assertEquals("com.guest.queue", pending.getJSONObject(crash).getJSONObject("detail").getString("package"));
        // The default owner's view does not contain the record: queues are kept per owner.
        assertEquals(-1, find(OperationalDiagnostics.pending(OWNER), "export"));

        // Acknowledging the exact array handed out removes those records from the owner's queue.
        OperationalDiagnostics.acknowledge(pending, owner);
        assertEquals(-1, find(OperationalDiagnostics.pending(owner), "export"));
        assertEquals(-1, find(OperationalDiagnostics.pending(owner), "guest_exception"));

        OperationalDiagnostics.record("operation_result", new JSONObject().put("action", "retry"), false);
        await(() -> find(OperationalDiagnostics.pending(owner), "retry") >= 0);
        // clear empties what is left; queueHealth still reports a queue_count afterwards.
        OperationalDiagnostics.clear();
        assertEquals(-1, find(OperationalDiagnostics.pending(owner), "retry"));
        assertTrue(OperationalDiagnostics.queueHealth(owner).has("queue_count"));
    }

    @Test
    public void aFullQueueCountsDrops() throws Exception {
        JSONObject detail = new JSONObject().put("action", "burst");
        // Three thousand identical records exceed what the queue keeps, so some must be counted as
        // dropped.
        for (int i = 0; i < 3000; i++) OperationalDiagnostics.record("operation_result", detail, false);
        assertTrue(OperationalDiagnostics.queueHealth(OWNER).getLong("dropped_count") > 0);
        // Another owner's view is empty, and a malformed scope switches recording off.
        assertEquals(0, OperationalDiagnostics.queueHealth("cd".repeat(32)).length());
        OperationalDiagnostics.configure(context, "not-a-scope");
        assertFalse(OperationalDiagnostics.active());
    }

    @Test
    public void guestEventsAndExitsReachTheExport() throws Exception {
        BActivityThread.bindApplication("com.guest.trace", 10170, 0, "1.0");
        GuestDiagnostics.event("CUSTOM_EVENT", "first\nsecond");
        String trace = trace();
        // The newline in the detail comes out as a single space, keeping each event on one line.
        assertTrue(trace, trace.contains("pkg=com.guest.trace user=0 recentGesture=0 event=CUSTOM_EVENT first second"));

        ActivityManager manager = context.getSystemService(ActivityManager.class);
        // A crash exit for pid 4242; the report labels REASON_CRASH as JAVA_CRASH.
        Shadows.shadowOf(manager).addApplicationExitInfo(context.getPackageName(), 4242,
                ApplicationExitInfo.REASON_CRASH, 1);
        ByteArrayOutputStream exits = new ByteArrayOutputStream();
        ProcessExitDiagnostics.appendTo(exits, context);
        String report = exits.toString(StandardCharsets.UTF_8.name());
        assertTrue(report, report.contains("records=1 "));
        assertTrue(report, report.contains("pid=4242") && report.contains("label=JAVA_CRASH"));
    }

    @Test
    public void networkEventsBeyondTheLimitAreCountedAsDropped() throws Exception {
        BActivityThread.bindApplication("com.guest.trace", 10170, 0, "1.0");
        // Events n=0 to n=39 are kept and n=40 to n=44 fall past the limit.
        for (int i = 0; i < 45; i++) GuestDiagnostics.event("NETWORK_IO", "n=" + i);
        // NETWORK_ERROR is still recorded after the NETWORK_IO limit has been reached.
        GuestDiagnostics.event("NETWORK_ERROR", "still recorded");
        String trace = trace();
        assertTrue(trace.contains("event=NETWORK_IO n=39"));
        assertFalse(trace.contains("event=NETWORK_IO n=40"));
        assertTrue(trace.contains("event=NETWORK_ERROR still recorded"));
        // The drop count shows up as a TRACE_DROPPED event once a later event is written.
        GuestDiagnostics.event("SOCKET_CREATED", "after");
        assertTrue(trace().contains("event=TRACE_DROPPED count="));
    }

    @Test
    public void runtimeSampleCarriesMemoryAndNetwork() throws Exception {
        JSONObject sample = RuntimeDiagnostics.sample(context);
        assertTrue(sample.getLong("heap_max_kb") > 0);
        assertTrue(sample.has("network_state"));
        JSONObject event = new JSONObject();
        // Only the network part is copied into the event; memory fields stay in the full sample.
        RuntimeDiagnostics.attachNetworkSnapshot(event);
        assertEquals(sample.getString("network_state"), event.getString("network_state"));
        assertFalse(event.has("heap_max_kb"));

        MainQueueMonitor monitor = new MainQueueMonitor();
        // PING at 1000 ms; no answer by 5000 ms gives STALL, with no repeat before the 14999 tick;
        // acknowledging at 15000 returns 14000, the time since the ping, and the next tick pings
        // again.
        assertEquals(MainQueueMonitor.PING, monitor.tick(1_000));
        assertEquals(MainQueueMonitor.NONE, monitor.tick(4_999));
        assertEquals(MainQueueMonitor.STALL, monitor.tick(5_000));
        assertEquals(MainQueueMonitor.NONE, monitor.tick(14_999));
        assertEquals(14_000, monitor.acknowledge(15_000));
        assertEquals(MainQueueMonitor.PING, monitor.tick(16_000));

        // With arguments 256 and 192 MiB the budget is 192 MiB; with 0 and 512 MiB it is 128 MiB.
        assertEquals(192L << 20, RuntimeMemoryPolicy.hostUiBudgetBytes(256, 192L << 20));
        assertEquals(128L << 20, RuntimeMemoryPolicy.hostUiBudgetBytes(0, 512L << 20));
        // The same false flag gives 2 entries at (512, 85), 8 at (256, 10) and 12 at (512, 40).
        assertEquals(2, RuntimeMemoryPolicy.recyclerCacheEntries(false, 512, 85));
        assertEquals(8, RuntimeMemoryPolicy.recyclerCacheEntries(false, 256, 10));
        assertEquals(12, RuntimeMemoryPolicy.recyclerCacheEntries(false, 512, 40));
    }

    @Test
    public void failedConnectIsTracedAndRethrown() throws Throwable {
        BActivityThread.bindApplication("com.guest.net", 10180, 0, "1.0");
        // Snapshot first, since the counter is shared with the other tests.
        long failed = NetworkObservation.failed.get();
        ErrnoException refused = new ErrnoException("connect", OsConstants.ECONNREFUSED);
        Object[] args = {new FileDescriptor(), InetAddress.getByName("192.0.2.7"), 443};
        try {
            // The supplier stands for the real call; its ErrnoException must come back as the same
            // object, not wrapped.
            GuestNetworkTrace.invoke("connect", args, () -> {
                throw refused;
            });
            fail();
        } catch (ErrnoException thrown) {
            assertSame(refused, thrown);
        }
        assertEquals(failed + 1, NetworkObservation.failed.get());
        String trace = trace();
        assertTrue(trace, trace.contains("api=connect") && trace.contains("ip=192.0.2.7 port=443"));
        assertTrue(trace.contains("event=NETWORK_ERROR"));
    }

    @Test
    public void pendingConnectSettlesOnSocketError() throws Throwable {
        FileDescriptor socket = new FileDescriptor();
        // Tracing the socket call ties the descriptor to the later connect, getsockopt and close.
        GuestNetworkTrace.invoke("socket", new Object[]{OsConstants.AF_INET, OsConstants.SOCK_STREAM, 0}, () -> socket);
        Object[] connect = {socket, InetAddress.getByName("192.0.2.8"), 80};
        try {
            // EINPROGRESS leaves the connect pending; it is still rethrown to the caller.
            GuestNetworkTrace.invoke("connect", connect, () -> {
                throw new ErrnoException("connect", OsConstants.EINPROGRESS);
            });
            fail();
        } catch (ErrnoException expected) {
        }
        Object[] check = {socket, OsConstants.SOL_SOCKET, OsConstants.SO_ERROR};
        // A zero SO_ERROR settles the pending connect as confirmed, and the call's own result
        // passes through unchanged.
        assertEquals(0, GuestNetworkTrace.invoke("getsockoptInt", check, () -> 0));
        GuestNetworkTrace.invoke("close", new Object[]{socket}, () -> null);
        String trace = trace();
        assertTrue(trace.contains("event=NETWORK_PENDING"));
        assertTrue(trace.contains("event=NETWORK_CONNECT_CONFIRMED"));
        assertTrue(trace.contains("event=SOCKET_CLOSED"));
        // Inside diagnostics work nothing is traced.
        long observed = NetworkObservation.observed.get();
        // Try-with-resources closes the scope; inside it the wrapped call still returns its result
        // but no observation is counted.
        try (DiagnosticContext ignored = DiagnosticContext.enter()) {
            assertNotNull(GuestNetworkTrace.invoke("connect", connect, () -> "ok"));
        }
        assertEquals(observed, NetworkObservation.observed.get());
    }
}
