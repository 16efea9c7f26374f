/*
 * Loading the class runs install once from the static initializer.
 */
package top.drararen.blackbox.utils;

/**
 * No-op; installing it does not alter any stack trace.
 */
public class StackTraceFilter {

    static {
        install();
    }

    public static void install() {
    }
}
