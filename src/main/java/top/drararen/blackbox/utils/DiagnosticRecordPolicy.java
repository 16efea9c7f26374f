/*
 * Record types that survive queue pressure: crashes, guest exceptions and guest lifecycle.
 */
package top.drararen.blackbox.utils;

public final class DiagnosticRecordPolicy {
    private DiagnosticRecordPolicy() {
    }

    public static boolean essential(String type) {
        return "host_crash".equals(type) || "guest_exception".equals(type)
                || "guest_lifecycle".equals(type);
    }
}
