/*
 * Polls a condition for up to 15 seconds of wall-clock time, idling Robolectric's main looper
 * before each check so that posted callbacks run. It returns the first result that is neither null
 * nor false, sleeping 10 ms between tries.
 */
package com.evvovia.coolme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for work the app does on background threads (AsyncTask, Volley), running the main looper
 * meanwhile so that their answers are delivered. Bounded by wall-clock time.
 */
public final class Await {

    private Await() {
    }

    public static <T> T until(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // A Boolean counts only when true; any other non-null value is returned at once.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("timed out waiting");
        return null;
    }
}
