/*
 * Checks that Debouncer turns a burst of requests into one run of its action after a quiet delay
 * supplied by a lambda, and that it runs again for a later request.
 */
package dev.zendenex.wnbluemap.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DebouncerTest {

    @Test
    void burstOfRequestsRunsTheActionOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Debouncer debouncer = new Debouncer(runs::incrementAndGet, () -> 300);
        // Five requests about 20 ms apart all fall inside the 300 ms delay, and 800 ms is long
        // enough for the single run.
        for (int i = 0; i < 5; i++) {
            debouncer.request();
            Thread.sleep(20);
        }
        Thread.sleep(800);
        assertEquals(1, runs.get());
        debouncer.request();
        Thread.sleep(800);
        assertEquals(2, runs.get());
    }
}
