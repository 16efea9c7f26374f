/*
 * One daemon writer thread with a bounded queue; tasks run in the order given. An ordinary task
 * may use three quarters of the room, an important one all of it; a task refused for lack of room
 * calls onDrop.
 */
package top.drararen.blackbox.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DiagnosticDispatcher {
    private final ArrayBlockingQueue<Runnable> queue;
    private final ThreadPoolExecutor executor;
    private final Runnable onDrop;
    private final int ordinaryRoom;

    public DiagnosticDispatcher(int capacity, Runnable onDrop) {
        this.onDrop = onDrop;
        queue = new ArrayBlockingQueue<>(capacity);
        ordinaryRoom = Math.max(1, capacity * 3 / 4);
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, runnable -> {
            Thread thread = new Thread(runnable, "GeoTwin-diagnostic-writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task, boolean important) {
        try {
            if (!important && queue.size() >= ordinaryRoom) {
                throw new RejectedExecutionException("diagnostic queue full");
            }
            executor.execute(task);
        } catch (RejectedExecutionException full) {
            onDrop.run();
        }
    }
}
