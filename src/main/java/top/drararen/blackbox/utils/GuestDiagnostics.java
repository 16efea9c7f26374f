/*
 * Keeps a per-process diagnostic trace on disk. event formats one line per call, stamped with
 * time, pid, tid, the package and user reported by BActivityThread, and a recent gesture id, and
 * puts it on a bounded queue without blocking. A daemon writer thread started by init drains that
 * queue in batches into its own trace file, rotating it to a ".previous" file past 2 MiB and
 * pruning old trace files when it starts. Until init has set directory, event only emits an
 * OperationalDiagnostics marker and stores nothing. flushBriefly waits a short time for queued
 * lines to reach disk, and appendTo copies the newest trace files into an export stream under file
 * and byte caps.
 */
package top.drararen.blackbox.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.entity.location.BLocation;

/** Application-local trace kept in files so it outlives the process. */
public final class GuestDiagnostics {
    private static final String TAG = "GeoTwinTrace";
    /**
     * Rotation threshold, checked once before each batch, so a file can grow past it by up to one
     * batch of lines.
     */
    private static final long FILE_LIMIT = 2L * 1024 * 1024;
    /**
     * Holds at most 2048 pending items; when it is full, offer fails and the loss is counted in
     * DROPPED rather than blocking the caller.
     */
    private static final ArrayBlockingQueue<Item> QUEUE = new ArrayBlockingQueue<>(2048);
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Events lost to the rate limiter or a full queue; the writer swaps it to zero and writes one
     * TRACE_DROPPED line with the total before its next item.
     */
    private static final AtomicLong DROPPED = new AtomicLong();
    /**
     * One limiter is shared by the NETWORK_, CONNECTIVITY_, SOCKET_ and DNS_ categories.
     */
    private static final DiagnosticRateLimit LOCAL_NETWORK_LIMIT = new DiagnosticRateLimit();
    /**
     * Non-null only after init has created the directory; event, flushBriefly and appendTo check
     * it first.
     */
    private static volatile File directory;
    /**
     * Id and elapsed-realtime time of the last gesture, set without a lock, so a reader can
     * briefly see one updated without the other.
     */
    private static volatile long gesture, gestureTime;

    private GuestDiagnostics() {
    }

    /**
     * Being synchronized, together with the null check, makes calls after the first success do
     * nothing; if the directory cannot be made, directory stays null, no writer starts, and a
     * later call tries again.
     */
    public static synchronized void init(Context context) {
        if (directory != null) return;
        File dir = new File(context.getFilesDir(), "geotwin-diagnostics");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        directory = dir;
        // Pid plus start time gives each process its own file, named like
        // trace-<pid>-<millis>.log.
        String stem = "trace-" + android.os.Process.myPid() + "-" + System.currentTimeMillis();
        Thread writer = new Thread(() -> writeLoop(new File(dir, stem + ".log")), "GeoTwin-diagnostics");
        // A daemon thread does not keep the process alive when other threads finish.
        writer.setDaemon(true);
        writer.start();
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // Runs after directory is set and the writer has started, so this line is queued and
        // becomes the first entry in the new file.
        event("TRACE_INIT", "version=" + version + " coverage=window_touch,activity_route,connectivity,java_dns_socket,virtual_location native_direct_socket=not_observed http_status=not_observed gesture_correlation=recent_5s_not_proof_of_causality");
    }

    /**
     * Ids start at 1 and increase across all threads of the process.
     */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /**
     * Hides the full data URI: only its host and a 16-hex-character fingerprint made from the
     * first 8 bytes of its SHA-256 go into the summary.
     */
    public static String intentSummary(Intent intent) {
        if (intent == null) return "intent=null";
        Uri data = intent.getData();
        String dataFingerprint = "none";
        if (data != null) {
            // Left as "unavailable" if SHA-256 is not provided by the platform.
            dataFingerprint = "unavailable";
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(data.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    out.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
                }
                dataFingerprint = out.toString();
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        return "component=" + intent.getComponent()
                + " package=" + intent.getPackage()
                + " action=" + intent.getAction()
                + " scheme=" + intent.getScheme()
                + " routeHost=" + (data == null ? "none" : data.getHost())
                + " dataHash=" + dataFingerprint
                + " flags=0x" + Integer.toHexString(intent.getFlags());
    }

    /**
     * Events logged within 5000 ms after this call carry the id as recentGesture.
     */
    public static void gesture(long id) {
        gesture = id;
        gestureTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns at once while DiagnosticContext.active() is true; writeLoop holds a
     * DiagnosticContext for its whole run.
     */
    public static void event(String category, String detail) {
        if (DiagnosticContext.active()) return;
        // The marker goes out even when directory is null and nothing is written to file.
        OperationalDiagnostics.marker(category);
        if (directory == null) return;
        // Network-family categories must pass the shared limiter, which is told whether the
        // category names an ERROR or FAILED; a refused event only raises the drop count.
        if (category != null
                && (category.startsWith("NETWORK_") || category.startsWith("CONNECTIVITY_")
                || category.startsWith("SOCKET_") || category.startsWith("DNS_"))
                && !LOCAL_NETWORK_LIMIT.allow(SystemClock.elapsedRealtime(),
                category.contains("ERROR") || category.contains("FAILED"))) {
            DROPPED.incrementAndGet();
            return;
        }
        try {
            String fakePackage = BActivityThread.getAppPackageName();
            int fakeUser = BActivityThread.getUserId();
            long now = SystemClock.elapsedRealtime();
            // Example: gesture set at elapsed 10000; an event at 14900 gives 4900 ≤ 5000 and
            // carries the id, one at 15001 gets 0. Before any gesture both fields are 0, so the
            // result is 0 either way.
            long gestureId = now - gestureTime <= 5000 ? gesture : 0;
            // Detail goes through clean, so an embedded newline cannot split one event across
            // lines.
            String line = "time=" + System.currentTimeMillis()
                    + " elapsed=" + now
                    + " pid=" + android.os.Process.myPid()
                    + " tid=" + android.os.Process.myTid()
                    + " pkg=" + fakePackage
                    + " user=" + fakeUser
                    + " recentGesture=" + gestureId
                    + " event=" + category
                    + " " + clean(detail) + "\n";
            // The caught Throwable covers failures in the BActivityThread calls, so logging never
            // throws to the caller.
            if (!QUEUE.offer(new Item(line, null))) DROPPED.incrementAndGet();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds one line: class name, errno for ErrnoException, the gai code for GaiException, the
     * direct cause's class and errno, then at most 8 stack frames.
     */
    public static String error(Throwable error) {
        if (error == null) return "none";
        StringBuilder out = new StringBuilder(error.getClass().getName());
        if (error instanceof ErrnoException) {
            out.append(" errno=").append(((ErrnoException) error).errno);
        }
        // Matched by class name and read through reflection; if the field is missing or
        // inaccessible the gai code is just left out.
        if ("android.system.GaiException".equals(error.getClass().getName())) {
            try {
                Object gaiCode = error.getClass().getField("error").get(error);
                out.append(" gaiCode=").append(gaiCode);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        Throwable cause = error.getCause();
        // Only one cause level is shown, and a throwable that is its own cause is skipped.
        if (cause != null && cause != error) {
            out.append(" cause=").append(cause.getClass().getName());
            if (cause instanceof ErrnoException) {
                out.append(" causeErrno=").append(((ErrnoException) cause).errno);
            }
        }
        StackTraceElement[] stack = error.getStackTrace();
        for (int i = 0; i < Math.min(8, stack.length); i++) {
            out.append(" <- ").append(stack[i]);
        }
        return out.toString();
    }

    /**
     * Locale.US keeps a dot as the decimal separator on any device locale; six decimals per
     * coordinate.
     */
    public static String coordinates(BLocation location) {
        return location == null ? "none" : String.format(Locale.US, "%.6f,%.6f",
                location.getLatitude(), location.getLongitude());
    }

    /**
     * Writes only chosen fields for location and network types, the value for numbers and
     * booleans, counts for arrays and collections, and otherwise just the simple class name, never
     * the object's contents.
     */
    public static String result(Object value) {
        if (value == null) return "null";
        if (value instanceof Location) {
            Location location = (Location) value;
            return String.format(Locale.US, "provider=%s lat=%.6f lon=%.6f accuracy=%.1f",
                    location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
        if (value instanceof NetworkInfo) {
            NetworkInfo info = (NetworkInfo) value;
            return "type=" + info.getTypeName() + " state=" + info.getState() + " connected=" + info.isConnected();
        }
        if (value instanceof NetworkCapabilities) {
            NetworkCapabilities capabilities = (NetworkCapabilities) value;
            return "internet=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    + " validated=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value.getClass().isArray()) return "array_count=" + Array.getLength(value);
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            Object first = collection.isEmpty() ? null : collection.iterator().next();
            // Only the first element is expanded, and only when it is a Location.
            return "count=" + collection.size() + (first instanceof Location ? " first=" + result(first) : "");
        }
        return value.getClass().getSimpleName();
    }

    /**
     * Null becomes empty; CR and LF become spaces and the text is cut to 1800 characters.
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ');
        return clean.length() <= 1800 ? clean : clean.substring(0, 1800);
    }

    /**
     * take blocks for the first item, then up to 127 more are drained with poll through one open
     * stream. Any exception, including a failed rotation, ends the loop with a warning; after that
     * the queue fills and every later event counts as dropped.
     */
    private static void writeLoop(File file) {
        File previous = new File(file.getParentFile(), file.getName() + ".previous");
        try (DiagnosticContext ignored = DiagnosticContext.enter()) {
            pruneOldFiles(file.getParentFile());
            // Opening in append mode creates an empty file before the first item arrives.
            try (FileOutputStream initial = new FileOutputStream(file, true)) {
                initial.flush();
            }
            while (true) {
                Item item = QUEUE.take();
                // Rotation deletes an existing .previous file, then renames the current file to
                // it; if either step fails, the writer stops.
                if (file.length() >= FILE_LIMIT) {
                    if (previous.exists() && !previous.delete() || !file.renameTo(previous)) {
                        throw new IOException("rotation failed");
                    }
                }
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true))) {
                    int batch = 0;
                    do {
                        // Checked before each item, so drops that happen during a batch are
                        // reported on the next line.
                        long dropped = DROPPED.getAndSet(0);
                        if (dropped > 0) {
                            out.write(("event=TRACE_DROPPED count=" + dropped + "\n")
                                    .getBytes(StandardCharsets.UTF_8));
                        }
                        if (item.line != null) out.write(item.line.getBytes(StandardCharsets.UTF_8));
                        // A flush item has no line; flushing here pushes every earlier buffered
                        // line to the file before the waiting flushBriefly caller is released.
                        if (item.flush != null) {
                            out.flush();
                            item.flush.countDown();
                        }
                        // After 128 items the batch ends even if more are queued, so the stream
                        // closes and the size check runs again.
                        item = ++batch < 128 ? QUEUE.poll() : null;
                    } while (item != null);
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "Diagnostic writer stopped: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Files are sorted newest first; any at index 32 or later, or last modified more than two days
     * ago, are deleted. ".previous" files match the prefix too, and failed deletes are ignored.
     */
    private static void pruneOldFiles(File dir) {
        File[] files = dir.listFiles((ignored, name) -> name.startsWith("trace-"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && (i >= 32 || files[i].lastModified() < cutoff)) files[i].delete();
        }
    }

    /**
     * Does not wait if the marker cannot be queued, and gives up after 300 ms without error; an
     * interrupt is passed on by setting the interrupt flag again.
     */
    public static void flushBriefly() {
        if (directory == null) return;
        CountDownLatch latch = new CountDownLatch(1);
        if (QUEUE.offer(new Item(null, latch))) {
            try {
                latch.await(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Copies at most the 20 newest trace files and 16 MiB in total, each file headed by its name.
     * If the directory cannot be listed, nothing is written after the flush.
     */
    public static void appendTo(OutputStream output) throws IOException {
        File dir = directory;
        if (dir == null) {
            output.write("\nTRACE_UNAVAILABLE initialization_failed\n"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        flushBriefly();
        File[] files = dir.listFiles((ignored, name) -> name.startsWith("trace-"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        output.write("\n--- GEOTWIN REQUEST TRACE (newest process files first) ---\n"
                .getBytes(StandardCharsets.UTF_8));
        output.write(("availableFiles=" + files.length
                + " exportLimits=20_files,16MiB retention=48h,32_recent_files_rotation_2MiB\n")
                .getBytes(StandardCharsets.UTF_8));
        long remaining = 16L * 1024 * 1024;
        int included = 0;
        for (File file : files) {
            // included rises before the isFile check, so entries that are not files still use up
            // one of the 20 slots.
            if (included++ >= 20 || remaining <= 0) break;
            if (!file.isFile()) continue;
            output.write(("\nFILE " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            // Length is read once before copying, so lines appended meanwhile are not exported,
            // and the last file can be cut at the remaining budget.
            long allowed = Math.min(file.length(), remaining);
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                while (allowed > 0) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, allowed));
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    allowed -= read;
                    remaining -= read;
                }
            } catch (FileNotFoundException ignored) {
            }
        }
    }

    /**
     * Queue entry: event sends only a line, flushBriefly only a latch.
     */
    private static final class Item {
        final String line;
        final CountDownLatch flush;

        Item(String line, CountDownLatch flush) {
            this.line = line;
            this.flush = flush;
        }
    }
}
