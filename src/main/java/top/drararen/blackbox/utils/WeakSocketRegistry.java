/*
 * A bounded, synchronized map whose keys are held weakly, so an entry disappears once its key is
 * garbage collected. When the size has reached maximum, put clears every entry before inserting,
 * even when it is replacing an existing key. Example: with maximum 2 and two entries, a third put
 * leaves only the new one.
 */
package top.drararen.blackbox.utils;

import java.util.WeakHashMap;

public final class WeakSocketRegistry<K, V> {

    private final WeakHashMap<K, V> entries = new WeakHashMap<>();
    private final int maximum;

    /**
     * A maximum below 1 throws IllegalArgumentException.
     */
    public WeakSocketRegistry(int maximum) {
        if (maximum < 1) {
            throw new IllegalArgumentException();
        }
        this.maximum = maximum;
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        if (entries.size() >= maximum) {
            // Do not guess which socket is old; forget all metadata.
            entries.clear();
        }
        entries.put(key, value);
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }
}
