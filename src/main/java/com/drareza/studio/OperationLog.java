/*
 * Keeps a queue of JSON operation records in private SharedPreferences. Each record holds an
 * owner, a random id, a timestamp, an action, an outcome, and a detail prefixed with the app
 * version, SDK level and per-instance session id. Crash records come from the uncaught-exception
 * handler installed here and, on API 30+, from historical process exits. Callers read up to 25
 * records for an owner with batch, then pass that array to acknowledge, which deletes those
 * records by id. Every method that touches the queue reparses and rewrites the whole stored
 * string.
 */
package com.drareza.studio;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class OperationLog {
    private static final String NAME = "operation-log", QUEUE = "queue", LAST_EXIT = "last-exit";
    /**
     * BATCH caps batch output, LIMIT is the queue size at which record evicts one entry, and
     * CONTEXT+500 bounds the stack text.
     */
    private static final int BATCH = 25, LIMIT = 400, CONTEXT = 10000;
    private final Context context;
    private final SharedPreferences storage;
    private final String session = UUID.randomUUID().toString(), environment;
    private Thread.UncaughtExceptionHandler installed, previous;

    OperationLog(Context context) {
        this.context = context.getApplicationContext();
        storage = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        environment = "app=" + version + " android=" + Build.VERSION.SDK_INT + " session=" + session;
    }

    void installCrashHandler(Supplier<String> owner) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // The owner supplier is read at crash time. The finally block passes the error to the
        // previous handler even if recording fails, and kills the process only when there was
        // none.
        installed = (thread, error) -> {
            try { record(owner.get(), "android.uncaught", "crash", stack(error)); }
            finally {
                if (previous != null) previous.uncaughtException(thread, error);
                else android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    void uninstallCrashHandler() {
        // Restores only while our handler is still the default, so a handler set later is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == installed) Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    static String stack(Throwable error) {
        StringBuilder out = new StringBuilder();
        // Follows at most 8 causes. Once the text reaches 10500 characters, frames are skipped,
        // but each deeper cause's class name is still appended.
        for (int depth = 0; error != null && depth < 8; depth += 1, error = error.getCause()) {
            out.append(error.getClass().getName()).append('\n');
            for (StackTraceElement frame : error.getStackTrace()) {
                if (out.length() >= CONTEXT + 500) break;
                out.append("  at ").append(frame).append('\n');
            }
        }
        return out.toString();
    }

    /** Records crash-like process exits newer than the last one already seen. */
    void recordExits(String owner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || owner == null) return;
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            // On first run seen is 0, so all of the up to 20 returned exits count as new.
            long seen = storage.getLong(LAST_EXIT, 0), newest = seen;
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(null, 0, 20)) {
                if (exit.getTimestamp() <= seen) continue;
                int reason = exit.getReason();
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_LOW_MEMORY)
                    record(owner, "android.process_exit", "crash", "reason=" + reason + " status=" + exit.getStatus()
                            + " exit_at=" + exit.getTimestamp());
                // Non-crash exits also advance the mark, so they are not scanned again.
                newest = Math.max(newest, exit.getTimestamp());
            }
            storage.edit().putLong(LAST_EXIT, newest).apply();
        } catch (Exception ignored) {
        }
    }

    synchronized void record(String owner, String action, String outcome, String detail) {
        try {
            JSONArray queue = new JSONArray(storage.getString(QUEUE, "[]"));
            // Evicts the first non-crash entry. If all 400 are crashes, drop stays 0 and the
            // oldest goes, so the queue stays at 400 after the append.
            if (queue.length() >= LIMIT) {
                int drop = 0;
                for (int index = 0; index < queue.length(); index += 1)
                    if (!"crash".equals(queue.getJSONObject(index).optString("outcome"))) { drop = index; break; }
                queue.remove(drop);
            }
            // A null owner is stored as "", which batch hands to every owner.
            queue.put(new JSONObject().put("owner", owner == null ? "" : owner)
                    .put("id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis())
                    .put("action", action).put("outcome", outcome).put("detail", environment + "\n" + detail));
            SharedPreferences.Editor write = storage.edit().putString(QUEUE, queue.toString());
            // A crash write uses commit so it finishes before the crash handler passes control on.
            // Other writes use the asynchronous apply.
            if ("crash".equals(outcome)) write.commit(); else write.apply();
        } catch (Exception ignored) {
        }
    }

    synchronized JSONArray batch(String owner) throws Exception {
        // Reads without removing. Stripping "owner" only touches this fresh parse, not storage.
        JSONArray queue = new JSONArray(storage.getString(QUEUE, "[]")), out = new JSONArray();
        for (int index = 0; index < queue.length() && out.length() < BATCH; index += 1) {
            JSONObject item = queue.getJSONObject(index);
            String owning = item.optString("owner");
            if (owning.isEmpty() || owning.equals(owner)) { item.remove("owner"); out.put(item); }
        }
        return out;
    }

    synchronized void acknowledge(JSONArray sent) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < sent.length(); index += 1) ids.add(sent.getJSONObject(index).getString("id"));
        JSONArray queue = new JSONArray(storage.getString(QUEUE, "[]"));
        // Iterates backward so that removals don't shift unvisited indices. Records added after
        // batch survive.
        for (int index = queue.length() - 1; index >= 0; index -= 1)
            if (ids.contains(queue.getJSONObject(index).getString("id"))) queue.remove(index);
        storage.edit().putString(QUEUE, queue.toString()).apply();
    }
}
