package com.elneria.selfesteem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app as the README's start does, with the statics that outlive one test put back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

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
        idle(Duration.ofMillis(100));
        return home;
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
