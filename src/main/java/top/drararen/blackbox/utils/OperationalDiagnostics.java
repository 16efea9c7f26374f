/*
 * Keeps an on-disk queue of JSON diagnostic events in a private app directory, scoped to an owner
 * id that is stored in an "owner" file and checked again before each write or read. Lifecycle,
 * exception, state and marker calls build a detail object, and record() adds process, guest and UI
 * context to it. The finished record is then written inline or handed to one of two dispatchers.
 * Per-process and per-launch metadata files hold guest binding, stage and health data under
 * metadataLock. pending() returns queued records for upload, and acknowledge() deletes them once
 * they are sent. Until then, prune() bounds the queue by count, size and age.
 */
package top.drararen.blackbox.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperationalDiagnostics {
    private OperationalDiagnostics() {}

    /**
     * Stays null until init succeeds in assigning it; most entry points return early or do nothing
     * while it is null.
     */
    private static volatile File directory;
    private static volatile String owner = "";
    private static volatile String guest = "";
    /**
     * Holds the user id plus one, so user 0 is stored as space 1; the same offset names the launch
     * files.
     */
    private static volatile int space;
    private static volatile String guestVersion = "";
    private static volatile String process = "";
    private static volatile String version = "";
    private static volatile String launchId = "";
    private static volatile String hostModel = "";
    private static int hostSdk;
    /**
     * Shared counter of lost events: rejected dispatcher tasks, oversized payloads, failed writes
     * and pruned records all add to it, and it is reported as dropped_count.
     */
    private static final AtomicLong dropped = new AtomicLong();
    /**
     * Per-marker-name throttle state: elapsed time of the last reported marker, and how many calls
     * were seen since then.
     */
    private static final java.util.Map<String, Long> lastMarker =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, Integer> markerCount =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Dispatcher for ordinary records, metadata updates and pruning; both dispatchers get a
     * callback that increments the dropped counter.
     */
    private static final DiagnosticDispatcher writer =
            new DiagnosticDispatcher(256, dropped::incrementAndGet);
    private static final DiagnosticDispatcher urgentWriter =
            new DiagnosticDispatcher(32, dropped::incrementAndGet);
    private static final AtomicLong writes = new AtomicLong();
    private static final AtomicLong lastPruneRequest = new AtomicLong();
    /**
     * Random per-process-instance id; checkpoint matches it against the metadata file so a file
     * left by an earlier process with the same pid is not updated.
     */
    private static final String processId =
            java.util.UUID.randomUUID().toString().replace("-", "");
    private static final AtomicLong sequence = new AtomicLong();
    private static volatile String screen = "";
    private static volatile String uiState = "unknown";
    private static volatile long interactionId;
    private static volatile long interactionAt;
    /**
     * Remembers the last throwable reported and whether it was uncaught, so exception() can skip
     * reporting the same crash twice.
     */
    private static volatile Throwable lastReported;
    private static volatile boolean lastWasUncaught;
    /**
     * Serializes the read-modify-write of the process metadata file between the dispatcher tasks
     * and checkpoint().
     */
    private static final Object metadataLock = new Object();

    public static synchronized void init(Context context) {
        // directory is assigned before the other steps, so init runs its body once; a later
        // failure in the block still leaves it marked as done.
        if (directory != null) return;
        try {
            directory = new File(context.getFilesDir(), "geotwin-events");
            directory.mkdirs();
            process = Application.getProcessName();
            hostModel = safe(Build.MANUFACTURER + " " + Build.MODEL);
            hostSdk = Build.VERSION.SDK_INT;
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            owner = readOwner();
        } catch (Throwable ignored) {}
    }

    /** Durably stores the owner scope; a scope that is not 64 hex digits clears it. */
    public static synchronized void configure(Context context, String scope) {
        init(context);
        try {
            String safeOwner = scope != null && scope.matches("[0-9a-f]{64}") ? scope : "";
            // Skips the file write when the stored owner already matches, so repeated configure
            // calls with the same scope cost one read.
            if (!safeOwner.equals(readOwner())) {
                File next = new File(directory, "owner.next");
                try (FileOutputStream output = new FileOutputStream(next)) {
                    output.write(safeOwner.getBytes(StandardCharsets.US_ASCII));
                    output.getFD().sync();
                }
                // The value goes to owner.next and is fsynced, then renamed over owner, so readers
                // see either the old or the new value. The in-memory owner changes only after the
                // rename succeeds.
                if (!next.renameTo(new File(directory, "owner"))) return;
            }
            owner = safeOwner;
        } catch (Throwable ignored) {}
    }

    private static String readOwner() {
        if (directory == null) return "";
        try (FileInputStream input = new FileInputStream(new File(directory, "owner"))) {
            // Reads at most 65 bytes: a file holding exactly 64 hex digits passes the check. A
            // 65th byte, such as a trailing newline, makes the match fail and yields "".
            byte[] buffer = new byte[65];
            int length = input.read(buffer);
            String value = new String(buffer, 0, Math.max(length, 0), StandardCharsets.US_ASCII);
            return value.matches("[0-9a-f]{64}") ? value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void bindGuest(String packageName, int userId, String packageVersion) {
        // Compared before the fields are overwritten; rebinding the same package and user keeps
        // the existing guest version and trace unless a new version is given.
        boolean sameGuest = guest.equals(safe(packageName)) && space == userId + 1;
        guest = safe(packageName);
        space = userId + 1;
        if (!sameGuest || packageVersion != null && !packageVersion.isEmpty())
            guestVersion = safe(packageVersion);
        if (!sameGuest) launchId = "";
        owner = readOwner();
        try {
            JSONObject launch = readJson(new File(directory, "launch-" + guest + "-" + space + ".json"));
            // A launch trace is adopted only when it was written by the current owner within the
            // last 120 s. A launch written 30 s ago is reused; one written 3 minutes ago leaves
            // launchId at its earlier value, or "" for a new guest.
            if (owner.equals(launch.optString("owner"))
                    && System.currentTimeMillis() - launch.optLong("client_time") < 120_000L)
                launchId = launch.optString("trace_id");
        } catch (Throwable ignored) {}
        try {
            // Snapshots the fields so the queued task writes this binding even if another
            // bindGuest changes the statics before it runs.
            String boundOwner = owner;
            String boundGuest = guest;
            String boundVersion = guestVersion;
            String boundTrace = launchId;
            int boundSpace = space;
            writer.execute(() -> {
                try {
                    synchronized (metadataLock) {
                        if (!boundOwner.equals(readOwner())) return;
                        File metadata = new File(directory, "process-" + Process.myPid() + ".json");
                        JSONObject value;
                        try {
                            // For the same guest, the existing metadata is merged so keys such as
                            // stage and client_time survive. A new guest starts from an empty
                            // object.
                            value = sameGuest ? readJson(metadata) : new JSONObject();
                        } catch (Exception ignored) {
                            value = new JSONObject();
                        }
                        put(value, "owner", boundOwner);
                        put(value, "package", boundGuest);
                        put(value, "space", boundSpace);
                        put(value, "guest_version", boundVersion);
                        put(value, "trace_id", boundTrace);
                        put(value, "process_id", processId);
                        put(value, "version", safe(version));
                        if (!value.has("client_time"))
                            put(value, "client_time", System.currentTimeMillis());
                        saveJson(metadata, value);
                    }
                } catch (Throwable ignored) {}
            }, true);
        } catch (Throwable ignored) {}
        JSONObject details = new JSONObject();
        put(details, "stage", "binding");
        record("guest_lifecycle", details, true);
    }

    /**
     * Writes a fresh trace id to launch-<package>-<space>.json; a later bindGuest for that guest
     * within 120 s picks it up.
     */
    public static void beginLaunch(String packageName, int userId) {
        try {
            JSONObject value = new JSONObject();
            put(value, "owner", owner);
            put(value, "trace_id", java.util.UUID.randomUUID().toString().replace("-", ""));
            put(value, "client_time", System.currentTimeMillis());
            saveJson(new File(directory, "launch-" + safe(packageName) + "-" + (userId + 1) + ".json"), value);
            // The detail is copied and owner removed, because record() stores the owner at the top
            // level of the record instead of inside the detail.
            JSONObject detail = new JSONObject(value.toString());
            detail.remove("owner");
            put(detail, "package", safe(packageName));
            put(detail, "space", userId + 1);
            put(detail, "stage", "launch_requested");
            record("guest_lifecycle", detail, true);
        } catch (Throwable ignored) {}
    }

    public static String getLaunchTrace(String packageName, int userId) {
        try {
            JSONObject value = readJson(new File(directory, "launch-" + safe(packageName)
                    + "-" + (userId + 1) + ".json"));
            // Unlike bindGuest, this applies no age limit; any launch file whose owner matches the
            // current one yields its trace id.
            return owner.equals(value.optString("owner")) ? value.optString("trace_id") : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Writes to a pid-suffixed temporary file and renames it over the target, so readers do not
     * see a half-written file and two processes do not share one temp file.
     */
    private static void saveJson(File target, JSONObject value) throws Exception {
        File next = new File(target.getParentFile(), target.getName()
                + "." + Process.myPid() + ".next");
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!next.renameTo(target)) next.delete();
    }

    private static JSONObject readJson(File source) throws Exception {
        // Files over 10,000 bytes are rejected up front. The read loop also stops once the buffer
        // passes 10,000 bytes, so at most about one extra 1 KB chunk is read.
        if (source.length() > 10_000) throw new IOException("oversized diagnostic");
        try (FileInputStream input = new FileInputStream(source)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = input.read(chunk)) != -1 && buffer.size() <= 10_000)
                buffer.write(chunk, 0, read);
            return new JSONObject(buffer.toString("UTF-8"));
        }
    }

    public static JSONObject exitMetadata(int pid, long eventTime, String expectedOwner) {
        try {
            JSONObject value = readJson(new File(directory, "process-" + pid + ".json"));
            // Metadata is returned only if it belongs to expectedOwner and was created no later
            // than eventTime. A file with client_time 1000 is ignored for an event at 900, since
            // it was created after that event.
            if (!expectedOwner.equals(value.optString("owner"))
                    || value.optLong("client_time") > eventTime) return new JSONObject();
            value.remove("owner");
            value.remove("client_time");
            return value;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public static void stage(String value) {
        // Stage names must be 1 to 64 lowercase letters or underscores; anything else is silently
        // ignored.
        if (value == null || !value.matches("[a-z_]{1,64}")) return;
        try {
        if (directory == null || guest.isEmpty() || owner.isEmpty()) return;
        String boundOwner = owner;
        writer.execute(() -> {
            try {
                synchronized (metadataLock) {
                    // The owner is checked both on disk and in the metadata file. If the metadata
                    // file is missing, readJson throws and nothing is written.
                    if (!boundOwner.equals(readOwner())) return;
                    File metadata = new File(directory, "process-" + Process.myPid() + ".json");
                    JSONObject data = readJson(metadata);
                    if (!boundOwner.equals(data.optString("owner"))) return;
                    put(data, "stage", value);
                    saveJson(metadata, data);
                }
            } catch (Throwable ignored) {}
        }, true);
        JSONObject detail = new JSONObject();
        put(detail, "stage", value);
        record("guest_lifecycle", detail, true);
        } catch (Throwable ignored) {}
    }

    public static String safe(String value) {
        if (value == null) return "";
        // Every character outside letters, digits and _./:$ space and hyphen becomes '_', and the
        // result is cut to 100 chars; "a@b c" becomes "a_b c".
        String clean = value.replaceAll("[^A-Za-z0-9_./:$ -]", "_");
        return clean.substring(0, Math.min(100, clean.length()));
    }

    public static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); } catch (Throwable ignored) {}
    }

    public static String frameId(String location, int line) {
        // Applies a narrower set than safe(), so spaces, colons and hyphens also become '_'. The
        // location is cut to 80 chars, then ":" and the line are appended: ("com.x.Y.run", 42)
        // gives "com.x.Y.run:42".
        String safeLocation = safe(location).replaceAll("[^A-Za-z0-9_.$/]", "_");
        return safeLocation.substring(0, Math.min(80, safeLocation.length())) + ":" + line;
    }

    public static void exception(String scope, Throwable throwable) {
        // Skips only a repeat of the same throwable object when it was last reported as uncaught
        // and is reported as uncaught again. A handled report followed by an uncaught one is still
        // recorded.
        if (throwable == null || throwable == lastReported
                && lastWasUncaught && scope.contains("uncaught")) return;
        lastReported = throwable;
        lastWasUncaught = scope.contains("uncaught");
        try {
        JSONObject detail = new JSONObject();
        put(detail, "stage", safe(scope));
        addException(detail, throwable);
        put(detail, "result", scope.contains("uncaught") ? "uncaught" : "failed");
        // Uncaught errors become host_crash when no guest is bound and guest_exception otherwise;
        // all other scopes are logged as operation_result.
        record(scope.contains("uncaught")
                ? (guest.isEmpty() ? "host_crash" : "guest_exception") : "operation_result", detail, true);
        } catch (Throwable ignored) {}
    }

    public static void addException(JSONObject detail, Throwable throwable) {
        if (throwable == null) return;
        try {
        put(detail, "error_type", safe(throwable.getClass().getName()));
        JSONArray frames = new JSONArray();
        JSONArray types = new JSONArray();
        Throwable current = throwable;
        // Walks at most four throwables of the cause chain. Frames are capped at 24 in total
        // across all causes, not 24 per cause.
        for (int cause = 0; cause < 4 && current != null; cause++) {
            types.put(safe(current.getClass().getName()).replaceAll("[^A-Za-z0-9_.$/]", "_"));
            for (StackTraceElement element : current.getStackTrace()) {
                if (frames.length() >= 24) break;
                frames.put(frameId(element.getClassName() + "." + element.getMethodName(),
                        element.getLineNumber()));
            }
            Throwable next = current.getCause();
            // Stops on a throwable that names itself as its cause, which would otherwise repeat
            // the same entry until the four-cause limit.
            if (next == current) break;
            current = next;
        }
        put(detail, "frames", frames);
        put(detail, "causes", types);
        } catch (Throwable ignored) {}
    }

    public static boolean active() {
        return directory != null && !owner.isEmpty();
    }

    public static void ui(String value, String state) {
        screen = safe(value);
        uiState = safe(state);
    }

    public static void interaction(long id) {
        interactionId = id;
        interactionAt = SystemClock.elapsedRealtime();
    }

    public static String uiState() { return uiState; }

    /**
     * Runs on the caller's thread under metadataLock. It updates metadata only when both the owner
     * and this instance's processId match the file.
     */
    public static void checkpoint(JSONObject health) {
        if (!active() || guest.isEmpty()) return;
        try {
            synchronized (metadataLock) {
                File metadata = new File(directory, "process-" + Process.myPid() + ".json");
                JSONObject data = readJson(metadata);
                if (!owner.equals(data.optString("owner"))
                        || !processId.equals(data.optString("process_id"))) return;
                java.util.Iterator<String> keys = health.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Exception frame lists are left out. The incoming "stage" key is stored as
                    // last_health_stage so the lifecycle stage written by stage() is kept.
                    if ("frames".equals(key) || "causes".equals(key)) continue;
                    put(data, "stage".equals(key) ? "last_health_stage" : key, health.get(key));
                }
                put(data, "screen", screen);
                put(data, "ui_state", uiState);
                put(data, "last_seen_ms", System.currentTimeMillis());
                saveJson(metadata, data);
            }
        } catch (Throwable ignored) {}
    }

    public static void checkpointLater(JSONObject health) {
        try {
        String boundOwner = owner;
        // Copies the object via its JSON text so changes the caller makes after this call do not
        // reach the queued checkpoint.
        JSONObject copy = new JSONObject(health.toString());
        writer.execute(() -> {
            // At run time the owner must still match both in memory and on disk; a configure()
            // that changed the owner in between cancels the checkpoint.
            if (boundOwner.equals(owner) && boundOwner.equals(readOwner()))
                checkpoint(copy);
        }, true);
        } catch (Throwable ignored) {}
    }

    public static void state(String type, String action, String result,
                             long durationMillis, int mode, String domDecision) {
        try {
            JSONObject detail = new JSONObject();
            put(detail, "action", safe(action));
            put(detail, "result", safe(result));
            put(detail, "duration_ms", Math.max(0L, durationMillis));
            // A negative mode means "no mode" and leaves the key out.
            if (mode >= 0) put(detail, "mode", mode);
            if (domDecision != null) {
                put(detail, "matches_configuration", safe(domDecision));
            }
            // Requests a synced write when the result is "failed" or the configuration check
            // reported "false".
            record(type, detail, "failed".equals(result)
                    || "false".equals(domDecision));
        } catch (Throwable ignored) {}
    }

    public static void marker(String name) {
        if (guest.isEmpty() || name == null || !name.matches("[A-Z_]{1,64}")) return;
        try {
        // Network, DNS, socket and connectivity markers are dropped entirely, before any counting.
        if (name.startsWith("NETWORK_") || name.startsWith("DNS_")
                || name.startsWith("SOCKET_") || name.startsWith("CONNECTIVITY_")) return;
        boolean alwaysReport = name.startsWith("TOUCH_") || name.startsWith("ACTIVITY_")
                || name.contains("ERROR") || name.contains("STALL");
        long now = SystemClock.elapsedRealtime();
        Integer previous = markerCount.get(name);
        // Counts every call, including throttled ones; the count is reset to 0 when a marker is
        // reported. After a report, three calls within 1 s are suppressed, and the next call after
        // the window reports count 4.
        int suppressed = previous == null ? 1 : previous + 1;
        markerCount.put(name, suppressed);
        Long last = lastMarker.get(name);
        // Touch, activity, error and stall markers bypass the 1 s throttle. Others are reported at
        // most once per second per name.
        if (!alwaysReport && last != null && now - last < 1_000L) return;
        lastMarker.put(name, now);
        markerCount.put(name, 0);
        JSONObject detail = new JSONObject();
        put(detail, "action", name);
        put(detail, "count", suppressed);
        record("guest_event", detail, name.contains("ERROR") || name.contains("STALL"));
        } catch (Throwable ignored) {}
    }

    public static void record(String type, JSONObject detail, boolean syncRequired) {
        record(type, detail, syncRequired, false);
    }

    public static void recordLater(String type, JSONObject detail, boolean syncRequired) {
        record(type, detail, syncRequired, true);
    }

    private static void record(String type, JSONObject detail, boolean syncRequired,
                               boolean forceAsync) {
        try {
            if (directory == null || owner.isEmpty()) return;
            String expectedOwner = owner;
            // Copies the detail so the caller's object is not changed. Keys the caller already
            // set, such as process_id, version, client_time or trace_id, take precedence over the
            // defaults below.
            JSONObject enriched = new JSONObject(detail.toString());
            put(enriched, "diag_schema", 3);
            put(enriched, "event_seq", sequence.incrementAndGet());
            if (!enriched.has("process_id")) put(enriched, "process_id", processId);
            put(enriched, "elapsed_ms", SystemClock.elapsedRealtime());
            if (!enriched.has("screen") && !screen.isEmpty()) put(enriched, "screen", screen);
            if (!enriched.has("ui_state")) put(enriched, "ui_state", uiState);
            // An interaction from the last 5 s is attached and tagged as correlation only; older
            // or zero ids are not added.
            if (interactionId != 0
                    && SystemClock.elapsedRealtime() - interactionAt <= 5_000L) {
                if (!enriched.has("interaction_id"))
                    put(enriched, "interaction_id", interactionId);
                put(enriched, "correlation", "recent_5s_not_causality");
            }
            put(enriched, "sdk", hostSdk);
            if (!enriched.has("version")) put(enriched, "version", safe(version));
            put(enriched, "model", hostModel);
            if (!enriched.has("client_time"))
                put(enriched, "client_time", System.currentTimeMillis());
            put(enriched, "pid", Process.myPid());
            if (!enriched.has("process")) put(enriched, "process", safe(process));
            if (!guest.isEmpty()) {
                if (!enriched.has("package")) put(enriched, "package", guest);
                if (!enriched.has("space")) put(enriched, "space", space);
                if (!enriched.has("guest_version")) put(enriched, "guest_version", guestVersion);
                if (!enriched.has("trace_id")) put(enriched, "trace_id", launchId);
            }
            long droppedCount = dropped.get();
            if (droppedCount > 0) put(enriched, "dropped_count", droppedCount);
            String id = java.util.UUID.randomUUID().toString();
            JSONObject record = new JSONObject();
            put(record, "owner", expectedOwner);
            put(record, "id", id);
            put(record, "event", type);
            put(record, "detail", enriched);
            // A synced crash or guest exception is written and fsynced on the calling thread, so
            // it reaches disk before the process may die. recordLater sets forceAsync to avoid
            // this inline write.
            if (syncRequired && !forceAsync && ("host_crash".equals(type)
                    || "guest_exception".equals(type))) {
                persist(record, id, true, true);
            } else if (DiagnosticRecordPolicy.essential(type)) {
                urgentWriter.execute(() -> persist(record, id, true, false), true);
            } else {
                writer.execute(() -> persist(record, id, syncRequired, false), syncRequired);
            }
        } catch (Throwable ignored) {}
    }

    private static void persist(JSONObject record, String id,
                                boolean syncRequired, boolean durable) {
        try (DiagnosticContext ignored = DiagnosticContext.enter()) {
            // The owner on disk is checked once more at write time, so events queued before the
            // owner changed or was cleared are discarded.
            if (!record.optString("owner").equals(readOwner())) return;
            byte[] payload = record.toString().getBytes(StandardCharsets.UTF_8);
            if (payload.length > 10_000) {
                dropped.incrementAndGet();
                return;
            }
            // The temp name starts with ".pending-", which files() does not match, so a partly
            // written record is never listed or uploaded.
            File next = new File(directory, ".pending-" + id);
            try (FileOutputStream output = new FileOutputStream(next)) {
                output.write(payload);
                if (durable) output.getFD().sync();
            }
            boolean essential = DiagnosticRecordPolicy.essential(record.optString("event"));
            // The prefix sets upload and prune priority: a- for essential, c- for synced, e- for
            // the rest. sortFiles orders them by that letter.
            String prefix = essential ? "a-" : syncRequired ? "c-" : "e-";
            if (!next.renameTo(new File(directory, prefix + id + ".json"))) next.delete();
            // Pruning is requested after each essential write and after every 64th write. The
            // compare-and-set allows at most one request per 15 s of elapsed time across threads.
            if (essential || writes.incrementAndGet() % 64 == 0) {
                long now = SystemClock.elapsedRealtime();
                long scheduled = lastPruneRequest.get();
                if (now - scheduled >= 15_000 && lastPruneRequest.compareAndSet(scheduled, now))
                    writer.execute(OperationalDiagnostics::prune, false);
            }
        } catch (Throwable ignored) {
            dropped.incrementAndGet();
        }
    }

    private static void prune() {
        File[] records = files();
        if (records == null) return;
        // Sorted a-, then c-, then e-, newest first within each prefix. Size and count limits
        // therefore delete e- records first, starting with the oldest.
        sortFiles(records, true);
        long totalBytes = 0;
        long threshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        for (int i = 0; i < records.length; i++) {
            totalBytes += records[i].length();
            // A record is deleted if it is past position 4096, if the running total exceeds 16
            // MiB, or if it is older than 7 days. Every deleted record counts as dropped.
            if ((i >= 4096 || totalBytes > 16L * 1024L * 1024L || records[i].lastModified() < threshold)
                    && records[i].delete()) dropped.incrementAndGet();
        }
        // Process and launch metadata files are kept only for the newest 512 that are under 7 days
        // old; these deletions are not counted as dropped.
        File[] metadata = directory.listFiles((folder, name) -> name.matches("(?:process-[0-9]+|launch-[A-Za-z0-9_.-]+)\\.json"));
        if (metadata != null) {
            Arrays.sort(metadata, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
            for (int i = 0; i < metadata.length; i++)
                if (i >= 512 || metadata[i].lastModified() < threshold) metadata[i].delete();
        }
    }

    private static void sortFiles(File[] records, boolean newestFirst) {
        // Modification times are read once into a map, so the comparator sees stable values even
        // if files change during the sort.
        java.util.Map<File, Long> times = new java.util.HashMap<>();
        for (File record : records) times.put(record, record.lastModified());
        Arrays.sort(records, (first, second) -> {
            // The first letter of the name is the priority, so 'a' sorts before 'c' and 'c' before
            // 'e'.
            int priority = first.getName().charAt(0) - second.getName().charAt(0);
            if (priority != 0) return priority;
            return newestFirst
                    ? Long.compare(times.get(second), times.get(first))
                    : Long.compare(times.get(first), times.get(second));
        });
    }

    private static File[] files() {
        // Matches only finished records, a prefix letter plus a 36-character id, which excludes
        // owner, metadata and .pending- temp files.
        return directory == null ? null : directory.listFiles((folder, name) ->
                name.matches("[ace]-[0-9a-f-]{36}\\.json"));
    }

    public static JSONArray pending(String expectedOwner) {
        JSONArray result = new JSONArray();
        try {
        File[] records = files();
        if (records == null || !expectedOwner.equals(readOwner())) return result;
        // Oldest first within each prefix, with essential records ahead, so the oldest
        // high-priority events are uploaded first.
        sortFiles(records, false);
        int bytes = 0;
        for (File record : records) {
            // Oversized or week-old records are deleted here rather than returned.
            if (record.length() > 10_000 || record.lastModified()
                    < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)) {
                record.delete();
                continue;
            }
            // Returned records stay on disk until acknowledged; unreadable ones are discarded.
            try (FileInputStream input = new FileInputStream(record)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1 && buffer.size() <= 10_000)
                    buffer.write(chunk, 0, read);
                JSONObject value = new JSONObject(buffer.toString("UTF-8"));
                // Records of another owner are skipped but left on disk.
                if (!expectedOwner.equals(value.optString("owner"))) continue;
                value.remove("owner");
                int encodedBytes = value.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                // The batch holds at most 20 records and 14,000 bytes, counting one extra byte per
                // record. With 5,000-byte records: 5,001, then 10,002, then the third would reach
                // 15,003, so the loop stops with two.
                if (bytes + encodedBytes > 14_000 || result.length() >= 20) break;
                result.put(value);
                bytes += encodedBytes;
            } catch (Throwable unreadable) {
                record.delete();
            }
        }
        } catch (Throwable ignored) {}
        return result;
    }

    public static JSONObject queueHealth(String boundOwner) {
        JSONObject result = new JSONObject();
        if (!boundOwner.equals(readOwner()) || boundOwner.isEmpty()) return result;
        File[] records = files();
        int count = 0;
        long bytes = 0;
        long oldest = System.currentTimeMillis();
        if (records != null) for (File record : records) {
            count++;
            bytes += record.length();
            oldest = Math.min(oldest, record.lastModified());
        }
        put(result, "queue_count", count);
        put(result, "queue_bytes", bytes);
        // oldest starts at the current time, so an empty queue reports 0; clock skew is clamped to
        // 0 as well.
        put(result, "oldest_pending_ms", count == 0
                ? 0L : Math.max(0, System.currentTimeMillis() - oldest));
        put(result, "dropped_count", dropped.get());
        return result;
    }

    public static void acknowledge(JSONArray sent, String expectedOwner) {
        try {
        if (!expectedOwner.equals(readOwner())) return;
        for (int index = 0; index < sent.length(); index++) {
            String id = sent.getJSONObject(index).getString("id");
            // Only ids of 36 hex digits or hyphens are used, so an acknowledged id can only name a
            // record file. Each of the three prefixes is tried, since the sender does not know
            // which one was used.
            if (id.matches("[0-9a-f-]{36}")) {
                for (String prefix : new String[]{ "a-", "c-", "e-" }) {
                    new File(directory, prefix + id + ".json").delete();
                }
            }
        }
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes only queued record files; the owner file and the metadata files are left in place.
     */
    public static void clear() {
        File[] records = files();
        if (records == null) return;
        for (File record : records) record.delete();
    }
}
