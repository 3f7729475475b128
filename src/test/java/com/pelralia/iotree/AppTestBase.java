/*
 * Prepares every Robolectric test of the app. StandInCloud starts once, when the class loads, and
 * system properties point the app's host and UDP ports at loopback. Before each test, the app's
 * statics are reset, permissions are granted, and a NetworkService is created whose binder answers
 * any bindService for it. Helpers set private statics by reflection, pump the main looper until a
 * condition holds or a next activity is started, and build activities while keeping their
 * controllers for later lifecycle steps.
 */
package com.pelralia.iotree;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.communication.TcpSender;
import com.pelralia.iotree.db.DBHelper;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;
import com.pelralia.iotree.service.NetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInCloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in cloud, started once on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A static initialiser runs once, on class loading, so the properties are in place before any
     * test starts the app.
     */
    protected static final StandInCloud cloud = startCloud();

    private NetworkService networkService;

    /** The cloud and its devices on loopback; the app's LAN datagrams go to the simulated devices. */
    private static StandInCloud startCloud() {
        try {
            StandInCloud c = StandInCloud.start(0);
            System.setProperty("iotree.host", c.baseUrl());
            System.setProperty("iotree.udp.host", "127.0.0.1");
            // Each property holds its own loopback UDP port. startDevices receives the same
            // values, read back through Integer.getInteger.
            System.setProperty("iotree.udp.port", String.valueOf(freePort()));
            System.setProperty("iotree.easylink.port", String.valueOf(freePort()));
            c.startDevices(43391, Integer.getInteger("iotree.udp.port"), Integer.getInteger("iotree.easylink.port"));
            return c;
        } catch (IOException e) {
            // A static initialiser cannot throw checked exceptions. Wrapping the IOException makes
            // the class fail to load, so every test in it errors.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app keeps its first Application, its first launch, its live screens and FileProvider's roots in statics; each test is a new start,
     * by a user who has allowed every permission the app asks for.
     */
    @Before
    public void startAfresh() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // This points the application's instance field at the Application Robolectric created for
        // this test and re-enables launching. It then zeroes the live screen count and gives
        // FileProvider an empty root cache.
        setStatic(PuremateApplication.class, "instance", RuntimeEnvironment.getApplication());
        setStatic(LoginActivity.class, "launchEnabled", true);
        setStatic(PuremateApplication.class, "existActivityCount", 0);
        setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
    }

    private static int freePort() throws IOException {
        // This binds an ephemeral UDP port on loopback and releases it at once, keeping only the
        // number.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** As on a phone, the screens that bind NetworkService get the running service; its singletons start afresh. */
    @Before
    public void runNetworkService() throws Exception {
        for (Class<?> type : new Class<?>[]{DBHelper.class, DeviceHolder.class, Mobile.class, TcpSender.class}) {
            // Clearing these instance fields before creating the service drops the objects the
            // previous test left in them.
            setStatic(type, "instance", null);
        }
        networkService = Robolectric.buildService(NetworkService.class).create().get();
        // From here on, binding the NetworkService component returns this service's binder, as the
        // system would for a running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class),
                networkService.onBind(null));
    }

    @After
    public void stopNetworkService() {
        networkService.onDestroy();
    }

    /**
     * This reaches only fields declared by type itself. A wrong name throws NoSuchFieldException,
     * so the test fails during setup.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (the app's HTTP calls answer on other threads). */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time. Each round idles the main looper, checks the
        // condition, then sleeps 20 ms so that work on other threads can post its results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the method returns normally only once the condition has
        // held.
        fail("timed out waiting for " + what);
    }

    /** Waits for the intent of the screen the activity starts next. */
    protected static Intent waitStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent back, since it can only
        // capture final locals. getNextStartedActivity consumes each intent, so the first non-null
        // one is kept.
        final Intent[] started = new Intent[1];
        waitUntil("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Each screen that create made, with its controller, to move it through its lifecycle as the system would. */
    protected static final Map<Activity, ActivityController<? extends Activity>> controllers =
            new WeakHashMap<Activity, ActivityController<? extends Activity>>();

    /** Creates the screen an intent names, as the system would. */
    protected static Activity create(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The map is keyed by activity, so a test can later fetch its controller to pause, stop or
        // destroy that screen.
        controllers.put(controller.get(), controller);
        return controller.get();
    }
}
