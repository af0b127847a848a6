/*
 * A one-shot result holder: a producer calls setValue and consumers block in get until the value
 * arrives or the timeout passes. The atomic flag serves both as the monitor and as the done
 * marker, and cancellation is unsupported.
 */
package cn.garvanor.rpc.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskFuture<V> implements Future {

    private V value;

    private static final long DEFAULT_TIMEOUT = 10;

    private final AtomicBoolean lock = new AtomicBoolean(false);

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCancelled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDone() {
        return lock.get();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        try {
            // Waits ten seconds and, on timeout, prints the stack trace and returns null instead
            // of throwing.
            return get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        synchronized (lock) {
            if (!lock.get()) {
                // A timeout of zero means waiting with no limit.
                lock.wait(unit.toMillis(timeout));
                if (lock.get()){
                    return value;
                }else {
                    throw new TimeoutException();
                }
            } else {
                return value;
            }
        }
    }

    public void setValue(V value) {
        synchronized (lock) {
            this.value = value;
            // Notifying before setting the flag does no harm, because waiters cannot resume until
            // this block releases the monitor.
            lock.notifyAll();
            lock.set(true);
        }
    }
}
