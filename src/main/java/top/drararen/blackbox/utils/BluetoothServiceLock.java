/*
 * Runs an assignment to a BluetoothAdapter service field under that field's lock: the write lock
 * of a ReentrantReadWriteLock, or the monitor of a plain lock object.
 */
package top.drararen.blackbox.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class BluetoothServiceLock {
    public interface Action {
        void run() throws ReflectiveOperationException;
    }

    private BluetoothServiceLock() {
    }

    public static void write(Object lock, Class<?> lockType, Action action) throws ReflectiveOperationException {
        if (lock instanceof ReentrantReadWriteLock
                && ReentrantReadWriteLock.class.isAssignableFrom(lockType)) {
            ReentrantReadWriteLock.WriteLock writeLock = ((ReentrantReadWriteLock) lock).writeLock();
            writeLock.lock();
            try {
                action.run();
            } finally {
                writeLock.unlock();
            }
        } else if (lock != null) {
            synchronized (lock) {
                action.run();
            }
        } else {
            action.run();
        }
    }
}
