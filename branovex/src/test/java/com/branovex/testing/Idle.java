package com.branovex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run (and its clock advance) while work on other threads, such as manifest
 * loading, finishes.
 */
public final class Idle {

    private Idle() {
    }

    /** Runs the main looper in 20 ms steps until the condition holds; fails after 10 s of real time. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the main looper's clock by the given time, running what falls due. */
    public static void forMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
