/*
 * Delays items by whole seconds. push files each item in a TreeMap under its absolute due time and
 * starts one daemon thread on first use. That thread waits on the instance lock for the earliest
 * time, drains every due entry, and calls execute outside the lock, printing any RuntimeException
 * and carrying on.
 */
package shz.core.timewheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 单线程时间轮：按到期时间排序，到期的元素在一个守护线程中交给{@link #execute}
 */
public abstract class BSTQueueSingleTimeWheel<T> {
    private final TreeMap<Long, List<T>> queue = new TreeMap<>();
    private Thread thread;

    /**
     * 处理到期的元素
     */
    protected abstract void execute(java.util.Iterator<T> iterator);

    /**
     * seconds秒后执行
     */
    public final synchronized void push(int seconds, T t) {
        queue.computeIfAbsent(System.currentTimeMillis() + seconds * 1000L, k -> new ArrayList<>()).add(t);
        if (thread == null) {
            thread = new Thread(this::run, getClass().getName());
            thread.setDaemon(true);
            thread.start();
        }
        // Wakes the thread so it recomputes its wait when the new item is due before the current
        // head.
        notifyAll();
    }

    private void run() {
        while (true) {
            List<T> due = new ArrayList<>();
            synchronized (this) {
                try {
                    long millis;
                    // When the queue is empty, millis is 0 and wait(0) waits until notified; the
                    // loop ends once the head's delay is zero or negative.
                    while ((millis = queue.isEmpty() ? 0 : queue.firstKey() - System.currentTimeMillis()) > 0 || queue.isEmpty())
                        wait(millis);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good, since thread stays non-null and push
                    // never starts another.
                    return;
                }
                long now = System.currentTimeMillis();
                Map.Entry<Long, List<T>> first;
                while ((first = queue.firstEntry()) != null && first.getKey() <= now) due.addAll(queue.pollFirstEntry().getValue());
            }
            try {
                execute(due.iterator());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
