/*
 * Runs process-health diagnostics on three daemon schedulers, started once by start. A 2-second
 * watchdog checks whether the main looper runs a posted task and reports stalls with main-thread
 * frames. A 30-second heartbeat samples memory and connectivity, and a 30-second task samples
 * WebView. sample keeps a copy of its result as the network snapshot, which attachNetworkSnapshot
 * adds to network events while it is under a minute old. Every scheduled task runs inside
 * DiagnosticContext, which NetworkObservation.emit checks, and does nothing while
 * OperationalDiagnostics is inactive.
 */
package top.drararen.blackbox.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuntimeDiagnostics {

    /**
     * Makes start one-shot: the first call with a non-null context wins, and later calls do
     * nothing.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final MainQueueMonitor monitor = new MainQueueMonitor();
    /**
     * Set at class load, so process_uptime_ms counts from the first use of this class.
     */
    private static final long BEGAN = SystemClock.elapsedRealtime();

    /**
     * elapsedRealtime of the last time the main thread ran a probe; stays 0 until the first one.
     */
    private static volatile long mainAck;
    /**
     * Written by sample on the heartbeat thread and read by attachNetworkSnapshot on whatever
     * thread emits network events.
     */
    private static volatile JSONObject lastSnapshot;
    private static volatile long snapshotAt;

    private RuntimeDiagnostics() {
    }

    /**
     * Copies only the five connectivity and memory keys from the last sample. A missing snapshot,
     * or one older than 60 s, yields network_state no_recent_snapshot and nothing else. Example: a
     * snapshot taken 45 s ago adds snapshot_age_ms 45000.
     */
    public static void attachNetworkSnapshot(JSONObject target) {
        try {
            JSONObject snapshot = lastSnapshot;
            long age = SystemClock.elapsedRealtime() - snapshotAt;
            if (snapshot == null || age > 60_000L) {
                OperationalDiagnostics.put(target, "network_state", "no_recent_snapshot");
                return;
            }
            OperationalDiagnostics.put(target, "snapshot_age_ms", Math.max(0L, age));
            for (String key : new String[]{
                    "network_state", "internet_capability", "network_validated", "network_transport",
                    "low_memory"}) {
                if (snapshot.has(key)) {
                    OperationalDiagnostics.put(target, key, snapshot.get(key));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null context or a repeat call returns at once. Using three single-thread executors means a
     * slow WebView sample or heartbeat cannot delay the stall watchdog.
     */
    public static void start(Context hostContext) {
        if (hostContext == null || !STARTED.compareAndSet(false, true)) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GeoTwin-watchdog");
            // Daemon threads keep these schedulers from holding the process open.
            thread.setDaemon(true);
            return thread;
        });
        watchdog.scheduleWithFixedDelay(new Runnable() {
            // uptimeMillis of the last alive record; 0 forces one on the first run.
            private long lastHealth;
            @Override
            public void run() {
                try (DiagnosticContext ignored = DiagnosticContext.enter()) {
                    if (!OperationalDiagnostics.active()) {
                        return;
                    }
                    long now = SystemClock.uptimeMillis();
                    // PING posts a probe to the main thread and STALL reports a stall; any
                    // other status goes straight to the alive check.
                    int status = monitor.tick(now);
                    if (status == MainQueueMonitor.PING) {
                        if (!mainHandler.post(() -> {
                            // Runs on the main thread. acknowledge returns how long the probe
                            // waited, and a wait of 4 s or more is recorded as a recovery.
                            long duration = monitor.acknowledge(SystemClock.uptimeMillis());
                            mainAck = SystemClock.elapsedRealtime();
                            if (duration >= 4_000L) {
                                JSONObject recovered = new JSONObject();
                                OperationalDiagnostics.put(recovered, "stage", "main_queue_recovered");
                                OperationalDiagnostics.put(recovered, "duration_ms", duration);
                                OperationalDiagnostics.record("runtime_health", recovered, false);
                            }
                        })) {
                            // Handler.post returns false when the probe could not be queued, for
                            // example when the looper is quitting; cancel tells the monitor no
                            // probe is pending.
                            monitor.cancel();
                        }
                    } else if (status == MainQueueMonitor.STALL) {
                        JSONObject stall = quickSample();
                        OperationalDiagnostics.put(stall, "stage", "main_queue_stall_not_system_anr");
                        OperationalDiagnostics.put(stall, "duration_ms", monitor.delay(now));
                        JSONArray frames = new JSONArray();
                        // Reads the main thread's stack at the time of sampling, capped at 24
                        // frames, and stores each frame as an id from frameId rather than as raw
                        // text.
                        StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
                        for (int i = 0; i < Math.min(24, stack.length); i++) {
                            frames.put(OperationalDiagnostics.frameId(
                                    stack[i].getClassName() + "." + stack[i].getMethodName(),
                                    stack[i].getLineNumber()));
                        }
                        OperationalDiagnostics.put(stall, "frames", frames);
                        OperationalDiagnostics.record("runtime_health", stall, true);
                        // A stall is recorded as bad and also checkpointed.
                        OperationalDiagnostics.checkpointLater(stall);
                    }
                    // uptimeMillis does not advance in deep sleep, so the 30 s alive interval
                    // counts only awake time.
                    if (now - lastHealth >= 30_000L || lastHealth == 0L) {
                        lastHealth = now;
                        JSONObject health = quickSample();
                        OperationalDiagnostics.put(health, "stage", "main_queue_watchdog_alive");
                        OperationalDiagnostics.record("runtime_health", health, false);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
        ScheduledExecutorService health = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GeoTwin-health");
            thread.setDaemon(true);
            return thread;
        });
        // First heartbeat after 3 s, then 30 s after each run finishes; each sample also refreshes
        // the network snapshot.
        health.scheduleWithFixedDelay(() -> {
            try (DiagnosticContext ignored = DiagnosticContext.enter()) {
                if (!OperationalDiagnostics.active()) {
                    return;
                }
                JSONObject sample = sample(hostContext);
                OperationalDiagnostics.put(sample, "stage", "heartbeat_not_business_success");
                OperationalDiagnostics.record("runtime_health", sample, false);
                OperationalDiagnostics.checkpointLater(sample);
            } catch (Throwable ignored) {
            }
        }, 3, 30, TimeUnit.SECONDS);
        ScheduledExecutorService providers = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GeoTwin-provider-observer");
            thread.setDaemon(true);
            return thread;
        });
        providers.scheduleWithFixedDelay(() -> {
            try (DiagnosticContext ignored = DiagnosticContext.enter()) {
                if (OperationalDiagnostics.active()) {
                    WebViewDiagnostics.sampleIfRequested();
                }
            } catch (Throwable ignored) {
            }
        }, 4, 30, TimeUnit.SECONDS);
    }

    /**
     * A counters-only sample for the 2-second watchdog path, with no memory or connectivity
     * system-service queries.
     */
    private static JSONObject quickSample() {
        JSONObject sample = new JSONObject();
        OperationalDiagnostics.put(sample, "process_uptime_ms",
                Math.max(0L, SystemClock.elapsedRealtime() - BEGAN));
        OperationalDiagnostics.put(sample, "main_ack_elapsed_ms", mainAck);
        OperationalDiagnostics.put(sample, "network_observed", NetworkObservation.observed.get());
        OperationalDiagnostics.put(sample, "network_failed", NetworkObservation.failed.get());
        OperationalDiagnostics.put(sample, "network_suppressed",
                NetworkObservation.suppressed.get());
        OperationalDiagnostics.put(sample, "coverage",
                "independent_main_queue_not_business_result");
        return sample;
    }

    /**
     * Memory and connectivity are read in separate try blocks, so a failure in one still lets the
     * other run; keys already added before a failure stay in place. Each call ends by storing a
     * copy as lastSnapshot.
     */
    public static JSONObject sample(Context hostContext) {
        JSONObject sample = new JSONObject();
        try {
            Runtime runtime = Runtime.getRuntime();
            OperationalDiagnostics.put(sample, "heap_used_kb",
                    Math.max(0L, runtime.totalMemory() - runtime.freeMemory()) / 1024L);
            OperationalDiagnostics.put(sample, "heap_max_kb", runtime.maxMemory() / 1024L);
            OperationalDiagnostics.put(sample, "native_heap_kb", Debug.getNativeHeapAllocatedSize() / 1024L);
            OperationalDiagnostics.put(sample, "process_uptime_ms",
                    Math.max(0L, SystemClock.elapsedRealtime() - BEGAN));
            OperationalDiagnostics.put(sample, "main_ack_elapsed_ms", mainAck);
            OperationalDiagnostics.put(sample, "network_observed", NetworkObservation.observed.get());
            OperationalDiagnostics.put(sample, "network_failed", NetworkObservation.failed.get());
            OperationalDiagnostics.put(sample, "network_suppressed",
                    NetworkObservation.suppressed.get());
            OperationalDiagnostics.put(sample, "coverage", "lifecycle_main_queue_java_libcore_not_business_result");
            ActivityManager activityManager = (ActivityManager) hostContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memory);
                OperationalDiagnostics.put(sample, "available_mb",
                        Math.max(0L, memory.availMem) / (1024L * 1024L));
                OperationalDiagnostics.put(sample, "low_memory", memory.lowMemory ? "yes" : "no");
            }
        } catch (Throwable ignored) {
            OperationalDiagnostics.put(sample, "memory_state", "unavailable");
        }
        try {
            ConnectivityManager connectivity = (ConnectivityManager) hostContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service both values stay null, and network_state reads
            // no_observed_active_network.
            Network active = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = connectivity == null
                    ? null : connectivity.getNetworkCapabilities(active);
            OperationalDiagnostics.put(sample, "network_state",
                    capabilities == null ? "no_observed_active_network" : "capabilities_observed");
            if (capabilities != null) {
                OperationalDiagnostics.put(sample, "internet_capability",
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                ? "yes" : "no");
                OperationalDiagnostics.put(sample, "network_validated",
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                ? "yes" : "no");
                // The first matching transport wins, in this order, so a VPN running over Wi-Fi is
                // reported as vpn.
                String transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                ? "ethernet" : "other";
                OperationalDiagnostics.put(sample, "network_transport", transport);
            }
        } catch (Throwable ignored) {
            OperationalDiagnostics.put(sample, "network_state", "observation_unavailable");
        }
        // Stores a copy, so keys that callers later add to the returned sample, such as stage, do
        // not reach the snapshot.
        lastSnapshot = NetworkObservation.copy(sample);
        snapshotAt = SystemClock.elapsedRealtime();
        return sample;
    }
}
