package com.elneria.selfesteem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/** Starts the app as the README's start does, with the statics that outlive one test put back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    /**
     * These statics outlive a test, so each one is put back before the next test starts.
     */
    @Before
    public void resetStatics() {
        BillingClient.resetForTest();
        BillingManager.currentProductDetails = null;
        UnlockActivity.isDiscount = false;
    }

    /** App, then HomeActivity, with the service bound, as Android would start them. */
    protected HomeActivity startHome() {
        StartApp.provideHost();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Lets the work posted during startup run.
        idle(Duration.ofMillis(100));
        return home;
    }

    /**
     * Moves the fake clock on in 10 ms steps. ExoPlayer plays on the fake clock on its own looper
     * threads but reads its assets on loader threads in real time, so each step waits for those.
     */
    protected static void idle(Duration duration) {
        // Example: 25 ms runs as steps of 10, 10 and 5.
        for (long ms = duration.toMillis(); ms > 0; ms -= 10) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms)));
        }
        settle();
    }

    /** Runs what the loopers have due, until two checks in a row find no ExoPlayer loader at work. */
    private static void settle() {
        // Capped at 100,000 rounds, so a loader that never goes quiet cannot hang the test.
        for (int quiet = 0, i = 0; quiet < 2 && i < 100_000; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of dead threads are skipped, and the main looper runs after the others.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // a released player's looper
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            quiet = loading() ? 0 : quiet + 1;
            if (quiet < 2) {
                // A real 0.1 ms pause gives the loader threads time to work.
                LockSupport.parkNanos(100_000);
            }
        }
    }

    private static boolean loading() {
        // 16 spare slots, since threads may start between activeCount and enumerate, and enumerate
        // drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().startsWith("ExoPlayer:Loader") && threads[i].getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
