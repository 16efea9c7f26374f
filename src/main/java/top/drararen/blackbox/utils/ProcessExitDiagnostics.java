/*
 * Appends a plain-text section of the system's recorded process exits to a report stream. appendTo
 * writes a header and then either one line per ApplicationExitInfo record (up to 32) or one
 * EXIT_HISTORY_UNAVAILABLE reason line; label turns reason codes into short names. The section is
 * built in memory and written once as UTF-8, so a failure while reading history becomes a reason
 * line instead of a partial write.
 */
package top.drararen.blackbox.utils;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import top.drararen.blackbox.BlackBoxCore;

public final class ProcessExitDiagnostics {

    private ProcessExitDiagnostics() {
    }

    /**
     * Only an IOException from the final write escapes; failures while looking up history become a
     * line of text.
     */
    public static void appendTo(OutputStream output, Context context) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("\n--- SYSTEM PROCESS EXIT HISTORY ---\n");
        out.append("Historical records may predate this APK. Match timestamp and PID to trace; not all exits are crashes.\n");
        out.append("A debugger can affect timing. ANR is not automatically a Java exception or a missing touch event.\n");
        // getHistoricalProcessExitReasons and ApplicationExitInfo exist only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            out.append("EXIT_HISTORY_UNAVAILABLE sdk_below_30\n");
        } else if (!context.getPackageName().equals(BlackBoxCore.getHostPkg())) {
            out.append("EXIT_HISTORY_UNAVAILABLE host_context_required\n");
        } else {
            try {
                ActivityManager manager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) {
                    throw new IllegalStateException("ActivityManager unavailable");
                }
                // pid 0 asks for every process of the package, and 32 caps how many records come
                // back.
                List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(
                        context.getPackageName(), 0, 32);
                out.append("records=").append(records.size())
                        .append(" limit=32 scope=host_package_and_its_processes\n");
                for (ApplicationExitInfo record : records) {
                    out.append("timestamp=").append(record.getTimestamp())
                            .append(" pid=").append(record.getPid())
                            .append(" process=").append(record.getProcessName())
                            .append(" reason=").append(record.getReason())
                            .append(" label=").append(label(record.getReason()))
                            .append(" status=").append(record.getStatus())
                            .append(" importance=").append(record.getImportance())
                            .append(" pssKb=").append(record.getPss())
                            .append(" rssKb=").append(record.getRss())
                            .append('\n');
                }
            } catch (Exception e) {
                out.append("EXIT_HISTORY_UNAVAILABLE error=")
                        .append(e.getClass().getSimpleName()).append('\n');
            }
        }
        output.write(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the seven reasons below get names; every other code gets the fallback label, and the
     * numeric reason is printed next to it on each line anyway.
     */
    private static String label(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "JAVA_CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "NATIVE_CRASH";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNAL";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            default:
                return "OTHER_SEE_REASON_CODE";
        }
    }
}
