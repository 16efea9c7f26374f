package top.drararen.blackbox.utils;

/**
 * Heap-size decisions for the host UI.
 */
public final class RuntimeMemoryPolicy {

    private RuntimeMemoryPolicy() {
    }

    /**
     * A hint of 0 or less falls back to 128 MB, and a runtime maximum below 1 counts as 1 byte.
     * Example: hint 256 with a runtime maximum of 192 MB gives a 192 MB budget.
     */
    public static long hostUiBudgetBytes(int hintedClassMb, long runtimeMaxBytes) {
        long hintedBytes = (hintedClassMb > 0 ? hintedClassMb : 128L) * 1024L * 1024L;
        // The advertised class size may exceed the runtime's real heap limit;
        // never budget beyond the smaller of the two.
        return Math.min(hintedBytes, Math.max(1L, runtimeMaxBytes));
    }

    public static int recyclerCacheEntries(boolean lowRamDevice,
            int hintedClassMb,
            int usedHeapPercent) {
        // Memory pressure comes first: a low-RAM device or 85% or more heap used gives 2 entries.
        // Otherwise an unknown hint or one up to 128 MB gives 4, up to 256 MB gives 8, and above
        // that 12; for example 512 with 40% used gives 12.
        if (lowRamDevice || usedHeapPercent >= 85) {
            return 2;
        }
        if (hintedClassMb <= 0 || hintedClassMb <= 128) {
            return 4;
        }
        return hintedClassMb <= 256 ? 8 : 12;
    }
}
