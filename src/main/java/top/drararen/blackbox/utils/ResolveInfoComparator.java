/*
 * Orders ResolveInfo results best first: higher priority, then higher preferredOrder, then default
 * entries ahead of others, then higher match. Each key is checked only when all earlier keys tie,
 * and comparing right against left makes every key descending.
 */
package top.drararen.blackbox.utils;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

public final class ResolveInfoComparator implements Comparator<ResolveInfo> {

    public static final ResolveInfoComparator INSTANCE = new ResolveInfoComparator();

    private ResolveInfoComparator() {
    }

    @Override
    public int compare(ResolveInfo left, ResolveInfo right) {
        int value = Integer.compare(right.priority, left.priority);
        if (value == 0) {
            value = Integer.compare(right.preferredOrder, left.preferredOrder);
        }
        if (value == 0) {
            value = Boolean.compare(right.isDefault, left.isDefault);
        }
        if (value == 0) {
            value = Integer.compare(right.match, left.match);
        }
        return value;
    }
}
