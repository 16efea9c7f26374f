/*
 * Records network-call diagnostics that carry salted fingerprints instead of raw hosts or
 * addresses. emit counts each call in three public counters and feeds a per-stage progress
 * tracker. When the rate limit allows, it builds a JSON event from the destination object, error
 * codes and the latest runtime network snapshot, then queues it with
 * OperationalDiagnostics.recordLater. destination turns call arguments into fingerprints, and
 * errno and gai pull platform error codes out of a cause chain. The counters are atomic; progress
 * and its map are guarded by the class lock.
 */
package top.drararen.blackbox.utils;

import android.os.SystemClock;
import android.system.ErrnoException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class NetworkObservation {

    /**
     * Counts every emit call that gets past the DiagnosticContext check, including ones later
     * dropped by the rate limit; RuntimeDiagnostics copies it into its samples.
     */
    public static final AtomicLong observed = new AtomicLong();
    public static final AtomicLong failed = new AtomicLong();
    /**
     * Counts events dropped by the rate limiter; these are already included in observed.
     */
    public static final AtomicLong suppressed = new AtomicLong();
    /**
     * A new random UUID on each class load, so the same endpoint hashes to a different id in each
     * process run and ids can only be matched within one run.
     */
    private static final byte[] SALT = UUID.randomUUID().toString()
            .getBytes(StandardCharsets.US_ASCII);
    private static final DiagnosticRateLimit limit = new DiagnosticRateLimit();
    /**
     * Maps a stage name to {hit count, elapsedRealtime of last emitted record or -1}; read and
     * written only inside the synchronized progress method.
     */
    private static final Map<String, long[]> progress = new HashMap<>();

    private NetworkObservation() {
    }

    /**
     * Walks at most four links (the error plus three causes) and returns the errno of the first
     * ErrnoException. It returns 0 when none is found, the chain ends, or a throwable is its own
     * cause, so 0 also means "no errno".
     */
    public static int errno(Throwable error) {
        Throwable cursor = error;
        for (int i = 0; i < 4 && cursor != null; i++) {
            if (cursor instanceof ErrnoException) {
                return ((ErrnoException) cursor).errno;
            }
            Throwable next = cursor.getCause();
            // A throwable that names itself as cause would otherwise be checked again on every
            // remaining step.
            if (next == cursor) {
                break;
            }
            cursor = next;
        }
        return 0;
    }

    /**
     * Uses the same four-step cause walk as errno, but matches GaiException by class name and
     * reads its public error field by reflection; returns null when no match is found or the field
     * cannot be read.
     */
    public static Integer gai(Throwable error) {
        Throwable cursor = error;
        for (int i = 0; i < 4 && cursor != null; i++) {
            if ("android.system.GaiException".equals(cursor.getClass().getName())) {
                try {
                    java.lang.reflect.Field field = cursor.getClass().getField("error");
                    return field.getInt(cursor);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return null;
                }
            }
            Throwable next = cursor.getCause();
            if (next == cursor) {
                break;
            }
            cursor = next;
        }
        return null;
    }

    /**
     * Hashes salt, raw bytes and the low 16 bits of the port as two big-endian bytes, keeping the
     * first 32 hex characters (128 of 256 bits). For example, port 443 (0x01BB) adds bytes 0x01
     * and 0xBB. Any exception yields the literal "unavailable".
     */
    private static String fingerprint(byte[] raw, int port) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SALT);
            digest.update(raw);
            digest.update((byte) (port >>> 8));
            digest.update((byte) port);
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest()) {
                out.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return out.substring(0, 32);
        } catch (Exception ignored) {
            return "unavailable";
        }
    }

    /**
     * Scans args in order and stops at the first match: the first String in DNS mode, otherwise
     * the first InetAddress, taking an Integer right after it as the port. Null args or no match
     * give an empty object; an exception returns whatever was filled in so far.
     */
    public static JSONObject destination(Object[] args, boolean dnsOnly) {
        JSONObject out = new JSONObject();
        if (args == null) {
            return out;
        }
        try {
            for (int i = 0; i < args.length; i++) {
                if (dnsOnly && args[i] instanceof String) {
                    String host = (String) args[i];
                    // A name over 253 characters gets no endpoint_id, but still gets
                    // endpoint_kind, so the event still shows that a DNS name was seen.
                    if (host.length() <= 253) {
                        OperationalDiagnostics.put(out, "endpoint_id",
                                fingerprint(host.getBytes(StandardCharsets.UTF_8), 0));
                    }
                    OperationalDiagnostics.put(out, "endpoint_kind", "dns_name_fingerprint");
                    return out;
                }
                if (!dnsOnly && args[i] instanceof InetAddress) {
                    InetAddress address = (InetAddress) args[i];
                    byte[] raw = address.getAddress();
                    int port = 0;
                    if (i + 1 < args.length && args[i + 1] instanceof Integer) {
                        port = (Integer) args[i + 1];
                    }
                    OperationalDiagnostics.put(out, "endpoint_id", fingerprint(raw, port));
                    OperationalDiagnostics.put(out, "endpoint_kind", "ip_fingerprint");
                    OperationalDiagnostics.put(out, "address_family",
                            raw.length == 16 ? "ipv6" : "ipv4");
                    // The port is hashed whatever its value; only a value in 0..65535 is also
                    // reported as its own field.
                    if (port >= 0 && port <= 65535) {
                        OperationalDiagnostics.put(out, "destination_port", port);
                    }
                    return out;
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Makes a deep copy by serializing and re-parsing, so the result can be changed without
     * touching the source; null or a failure gives an empty object.
     */
    public static JSONObject copy(JSONObject value) {
        try {
            return value == null ? new JSONObject() : new JSONObject(value.toString());
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Maps an action/result pair to at most one stage and ignores pairs that match none. Each
     * stage counts every hit but emits a network_progress record at most once per 30 s, carrying
     * the running total. Example: hits at 0 s, 10 s and 31 s emit at 0 s (count 1) and at 31 s
     * (count 3).
     */
    private static synchronized void progress(String action, String result, JSONObject destination) {
        String stage = null;
        if (result.startsWith("numeric_probe")
                || "expected_numeric_probe_miss".equals(result)) {
            stage = "numeric_parse_probe";
        } else if (("getaddrinfo".equals(action) || "android_getaddrinfo".equals(action))
                && "call_completed_not_http_status".equals(result)
                && destination != null && destination.optInt("address_count") > 0) {
            stage = "dns_resolved";
        } else if ("connect".equals(action)
                && "call_completed_not_http_status".equals(result)
                || "socket_connected_not_http_success".equals(result)) {
            // Because && binds tighter than ||, socket_connected_not_http_success reaches this
            // stage for any action, while call_completed_not_http_status needs the action connect.
            stage = "tcp_connected";
        } else if ("sampled_io_not_http_success".equals(result)
                && destination != null && destination.optLong("io_bytes") > 0L) {
            stage = "socket_io_observed";
        }
        if (stage == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long[] state = progress.get(stage);
        if (state == null) {
            // A time of -1 means "never emitted", so the first hit of a stage always produces a
            // record.
            state = new long[]{0L, -1L};
            progress.put(stage, state);
        }
        // The count rises before the throttle check, so throttled hits still show up in the next
        // emitted total.
        state[0]++;
        if (state[1] >= 0 && now - state[1] < 30_000L) {
            return;
        }
        state[1] = now;
        JSONObject progressed = new JSONObject();
        OperationalDiagnostics.put(progressed, "action", "network_progress");
        OperationalDiagnostics.put(progressed, "stage", stage);
        OperationalDiagnostics.put(progressed, "result", "observed_not_http_or_content_success");
        OperationalDiagnostics.put(progressed, "count", state[0]);
        OperationalDiagnostics.put(progressed, "coverage", "java_libcore_not_http_or_native_direct");
        OperationalDiagnostics.recordLater("operation_result", progressed, false);
    }

    /**
     * Returns at once inside a DiagnosticContext, so the diagnostics threads' own work is not
     * recorded. Progress runs before the rate limit, so throttled events still advance stage
     * counts. Only the result "failed" counts as bad; that flag goes to limit.allow and to
     * recordLater.
     */
    public static void emit(String action,
            String result,
            long requestId,
            long socketId,
            long elapsedMs,
            JSONObject destination,
            Throwable error,
            int nativeErrno) {
        if (DiagnosticContext.active()) {
            return;
        }
        observed.incrementAndGet();
        boolean bad = "failed".equals(result);
        if (bad)
            failed.incrementAndGet();
        progress(action, result, destination);
        if (!limit.allow(SystemClock.elapsedRealtime(), bad)) {
            suppressed.incrementAndGet();
            return;
        }
        try {
            // Works on a copy, so the caller's destination object is not changed.
            JSONObject out = destination == null ? new JSONObject()
                    : new JSONObject(destination.toString());
            OperationalDiagnostics.put(out, "action", action);
            OperationalDiagnostics.put(out, "result", result);
            OperationalDiagnostics.put(out, "request_id", requestId);
            OperationalDiagnostics.put(out, "socket_id", socketId);
            OperationalDiagnostics.put(out, "duration_ms", Math.max(0L, elapsedMs));
            OperationalDiagnostics.put(out, "coverage", "java_libcore_not_http_or_native_direct");
            RuntimeDiagnostics.attachNetworkSnapshot(out);
            // A nativeErrno of 0 or more is the caller's own code and takes priority over the
            // exception chain; a negative value means look in error. Example: nativeErrno 0 still
            // writes errno 0 and its category, while -1 with no ErrnoException writes neither.
            int code = nativeErrno >= 0 ? nativeErrno : errno(error);
            if (code != 0 || nativeErrno >= 0) {
                OperationalDiagnostics.put(out, "errno", Math.max(0, code));
                OperationalDiagnostics.put(out, "error_category",
                        NetworkDiagnosticPolicy.category(code));
            }
            Integer gai = gai(error);
            // Only gai codes within plus or minus 4096 are recorded.
            if (gai != null && gai >= -4096 && gai <= 4096) {
                OperationalDiagnostics.put(out, "gai_code", gai);
            }
            // Exception details are attached only to failed results, not to successes that happen
            // to carry an error.
            if (error != null && bad) {
                OperationalDiagnostics.addException(out, error);
            }
            OperationalDiagnostics.recordLater("network_result", out, bad);
        } catch (Throwable ignored) {
        }
    }
}
