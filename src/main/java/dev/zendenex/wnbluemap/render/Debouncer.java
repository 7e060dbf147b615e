package dev.zendenex.wnbluemap.render;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/**
 * Coalesces bursts of requests: the action runs once, on a daemon thread, after the configured
 * delay has passed with no further {@link #request()}.
 */
public final class Debouncer {

    private final Runnable action;
    private final IntSupplier delayMillis;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wnbluemap-debounce");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> pending;

    public Debouncer(Runnable action, IntSupplier delayMillis) {
        this.action = action;
        this.delayMillis = delayMillis;
    }

    /** (Re)starts the delay; an earlier request that hasn't run yet is dropped. */
    public synchronized void request() {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.schedule(action, delayMillis.getAsInt(), TimeUnit.MILLISECONDS);
    }
}
