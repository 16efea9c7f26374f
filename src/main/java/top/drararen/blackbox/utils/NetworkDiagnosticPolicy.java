/*
 * Stateless classification helpers that turn throwables, getaddrinfo codes, error numbers and exit
 * reasons into fixed label strings for diagnostics.
 */
package top.drararen.blackbox.utils;

import android.app.ApplicationExitInfo;

public final class NetworkDiagnosticPolicy {
    private NetworkDiagnosticPolicy() {
    }

    /**
     * Checks the throwable and at most three of its causes, stopping early at a self-referencing
     * cause. It returns true when any stack frame belongs to one of the numeric-address parsing
     * methods of libcore.net.InetAddressUtils.
     */
    public static boolean numericProbe(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 4; depth++) {
            for (StackTraceElement frame : current.getStackTrace()) {
                if ("libcore.net.InetAddressUtils".equals(frame.getClassName())
                        && ("parseNumericAddressNoThrow".equals(frame.getMethodName())
                        || "parseNumericAddressNoThrowStripOptionalBrackets".equals(
                        frame.getMethodName()))) {
                    return true;
                }
            }
            Throwable next = current.getCause();
            if (next == current) break;
            current = next;
        }
        return false;
    }

    /**
     * Non-numeric lookups always give "failed". For numeric probes, a missing code is unclassified
     * and a code equal to either passed constant is an expected miss; for example, gai equal to
     * eaiNoData gives expected_numeric_probe_miss.
     */
    public static String dnsResult(boolean numericProbe, Integer gai,
                                   int eaiNoName, int eaiNoData) {
        if (!numericProbe) return "failed";
        if (gai == null) return "numeric_probe_unclassified";
        return gai == eaiNoName || gai == eaiNoData
                ? "expected_numeric_probe_miss" : "numeric_probe_error";
    }

    /**
     * Maps a raw error number to a coarse label; 0 gives none and any number not listed gives
     * other_os_error.
     */
    public static String category(int error) {
        switch (error) {
            case 0: return "none";
            case 1:
            case 13: return "permission_denied";
            case 110: return "timed_out";
            case 104: return "connection_reset";
            case 111: return "connection_refused";
            case 101:
            case 113: return "network_or_host_unreachable";
            case 107: return "not_connected";
            case 11:
            case 115: return "would_block_or_in_progress";
            case 23:
            case 24: return "descriptor_exhausted";
            case 32: return "broken_pipe";
            case 4: return "interrupted";
            default: return "other_os_error";
        }
    }

    /**
     * Only connect failing with 115 or 11, or a read, write, send or recv variant failing with 11,
     * counts as pending; these are the values category labels would_block_or_in_progress.
     */
    public static boolean pending(String api, int error) {
        return ("connect".equals(api) && (error == 115 || error == 11))
                || (("read".equals(api) || "write".equals(api)
                || "recvfrom".equals(api) || "sendto".equals(api)
                || "recvmsg".equals(api) || "sendmsg".equals(api))
                && error == 11);
    }

    /**
     * Any reason not listed, including 0 and negative values, falls through to other_or_unknown.
     */
    public static String exitClass(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "self_exit";
            case ApplicationExitInfo.REASON_SIGNALED: return "signal_origin_unknown";
            case ApplicationExitInfo.REASON_CRASH: return "java_crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native_crash";
            case ApplicationExitInfo.REASON_ANR: return "system_anr";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
            case ApplicationExitInfo.REASON_USER_STOPPED: return "requested_stop_not_crash";
            default: return "other_or_unknown";
        }
    }
}
