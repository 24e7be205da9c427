/*
 * Runs a Callable on the thread behind a Handler and blocks the caller until it finishes, then
 * hands back its result. Both methods post a Runnable that stores the result in a MutableReference
 * and counts down a one-shot latch in a finally block, so the waiting thread is released even when
 * the call throws. Exceptions are swallowed, and the caller then gets whatever the reference
 * holds, which starts as null. If post returns false, the method returns at once without waiting.
 */
package com.samsung.android.camerasdkservice.util;

import android.os.Handler;

import com.samsung.android.camera.core2.util.MutableReference;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncGetter {
    public static <T> T postAndGet(Handler handler, Callable<T> callable) {
        CountDownLatch latch = new CountDownLatch(1);
        MutableReference<T> refer = new MutableReference<>(null);
        if (handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    refer.set(callable.call());
                } catch (Exception e) {
                    // Re-sets the interrupt flag on the handler's thread so the interrupt isn't
                    // lost by catching it here.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    latch.countDown();
                }
            }
        })) {
            try {
                // Waits with no time limit for the posted task to count down.
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return refer.get();
    }

    /**
     * Timed variant: if the wait runs out, the current reference value is returned, null if the
     * task has not stored a result yet, and the task may still run and set it later.
     */
    public static <T> T postAndGet(Handler handler, Callable<T> callable, long timeout, TimeUnit unit) {
        CountDownLatch latch = new CountDownLatch(1);
        MutableReference<T> refer = new MutableReference<>(null);
        if (handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    refer.set(callable.call());
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    latch.countDown();
                }
            }
        })) {
            try {
                latch.await(timeout, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return refer.get();
    }
}
