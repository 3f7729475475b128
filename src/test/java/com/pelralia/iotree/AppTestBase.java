package com.pelralia.iotree;

import android.os.Looper;

import com.pelralia.iotree.application.PuremateApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInCloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in cloud, started once on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final StandInCloud cloud = startCloud();

    private static StandInCloud startCloud() {
        try {
            StandInCloud c = StandInCloud.start(0);
            System.setProperty("iotree.host", c.baseUrl());
            return c;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app keeps its first Application; each test gets a new one. */
    @Before
    public void useThisTestsApplication() throws Exception {
        Field instance = PuremateApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (the app's HTTP calls answer on other threads). */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
