/*
 * Runs a polling loop on one daemon thread. While running, it calls execute whenever acceptable
 * reports work and otherwise sleeps 50 ms; on exit it calls finishCallback once. start and stop
 * coordinate through the object's monitor and the volatile running flag, which the worker rereads
 * on each pass.
 */
package shz.core.accept;

/**
 * 消息接收者：在一个工作线程中，有可接收的消息时执行{@link #execute()}
 */
public abstract class Acceptor<T> {
    private volatile boolean running;
    private Thread thread;

    /** 是否有可接收的消息 **/
    protected abstract boolean acceptable();

    /** 接收消息 **/
    protected abstract void execute();

    protected abstract void log(Throwable cause);

    /** 停止时回调 **/
    protected abstract void finishCallback();

    public final synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::run, getClass().getName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 停止并等待工作线程执行完{@link #finishCallback()}
     */
    public final void stop() {
        Thread t;
        synchronized (this) {
            if (!running) return;
            running = false;
            t = thread;
        }
        try {
            // The join happens outside the lock. It is skipped when stop is called from the worker
            // itself, since joining its own thread would never return.
            if (t != Thread.currentThread()) t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        while (running) {
            try {
                if (acceptable()) execute();
                else Thread.sleep(50L);
            } catch (InterruptedException e) {
                break;
            } catch (Throwable cause) {
                log(cause);
            }
        }
        try {
            finishCallback();
        } catch (Throwable cause) {
            log(cause);
        }
    }
}
