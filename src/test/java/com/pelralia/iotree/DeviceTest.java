package com.pelralia.iotree;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.activity.AirCleanerCOneControlNewSevenActivity;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTestBase {

    private static int accounts;
    private String user;

    /** A new account with these purifiers (mac, type code) bound, logged in: the device tab. */
    private Activity logInWith(String... macTypes) throws Exception {
        user = "dev" + (++accounts) + "@example.com";
        cloud.addUser(user, "secret1");
        for (int i = 0; i < macTypes.length; i += 2) {
            cloud.addDevice(user, macTypes[i], macTypes[i + 1], "Room " + (i / 2 + 1), "Hangzhou");
        }
        Activity login = AppStart.launch();
        AccountTest.logIn(login, user, "secret1");
        return AccountTest.next(login);
    }

    /** Lets the app's clock run while the cloud and devices answer, until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int n = 0; long f0 = SystemClock.uptimeMillis(), r0 = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (++n % 20 == 0) System.out.println("DEBUG it " + n + " fake " + (SystemClock.uptimeMillis() - f0) + " real " + (System.currentTimeMillis() - r0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().getName().startsWith("Puremate_") && l.getThread().isAlive()) {
                    shadowOf(l).idle();
                }
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        for (Looper l : org.robolectric.shadows.ShadowLooper.getAllLoopers()) System.out.println("DEBUG looper " + l.getThread().getName() + " next=" + shadowOf(l).getNextScheduledTaskTime() + " now=" + SystemClock.uptimeMillis() + " idle=" + shadowOf(l).isIdle() + java.util.Arrays.toString(l.getThread().getStackTrace()).replace(",", "\n"));
        for (Device d : DeviceHolder.getInstance().getDeviceList()) System.out.println("DEBUG " + d.getMac() + " on=" + d.isOnline() + " lan=" + d.isLocalConnect() + " pw=" + d.isPw() + " ti=" + d.getTi());
        fail("timed out waiting for " + what);
    }

    static Device dev(String mac) {
        return DeviceHolder.getInstance().getDevice(mac);
    }

    /** The list row showing the device of this name. */
    static View row(Activity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.ac_name_tv);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Waits until the device's row shows it switched on with a PM2.5 reading. */
    static void awaitRunning(final Activity main, final String name) throws Exception {
        await(name + " on with PM2.5", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View r = row(main, name);
                return r != null && main.getString(R.string.open).equals(text(r, R.id.switch_tv))
                        && text(r, R.id.pm_tv).matches("\\d+");
            }
        });
    }

    /** Taps a device's row; returns the screen it opens. */
    static Activity open(Activity main, String name) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        View r = row(main, name);
        list.performItemClick(r, list.getPositionForView(r), 0);
        return AccountTest.next(main);
    }

    /** A finger drag on a view from (x, y) by (dx, dy), slow enough to settle where it ends. */
    static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Waits for the device's reported state (through the screen's own refresh) to match. */
    static void awaitState(String what, final String mac, final Callable<Boolean> condition) throws Exception {
        await(what, condition);
    }

    @Test
    public void deviceListShowsOnlineLocalAndOfflineDevices() throws Exception {
        final Activity main = logInWith("C89346A10001", "E1", "C89346A10002", "C2");
        awaitRunning(main, "Room 1");
        awaitRunning(main, "Room 2");
        await("both on the cloud and the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Mobile.getInstance().connected && dev("C89346A10001").isOnline() && dev("C89346A10002").isOnline()
                        && dev("C89346A10001").isLocalConnect() && dev("C89346A10002").isLocalConnect();
            }
        });

        cloud.setLanOnly("C89346A10002", true);
        await("Room 2 only on the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dev("C89346A10002").isOnline() && dev("C89346A10002").isLocalConnect();
            }
        });
        awaitRunning(main, "Room 2");

        cloud.addDevice(user, "C89346A10003", "E1", "Room 3", "Hangzhou");
        ListView list = (ListView) main.findViewById(R.id.list);
        drag(list, 100, 5, 0, 1500);
        awaitRunning(main, "Room 3");
        assertTrue(dev("C89346A10001").isOnline());
        assertFalse(dev("C89346A10002").isOnline());

        await("Room 1 answering heartbeats on the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev("C89346A10001").getInterval() > 0;
            }
        });
        cloud.setAnswering("C89346A10001", false);
        await("Room 1 offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.offline).equals(text(row(main, "Room 1"), R.id.switch_tv));
            }
        });
        assertEquals("-", text(row(main, "Room 1"), R.id.pm_tv));
        View r = row(main, "Room 1");
        list.performItemClick(r, list.getPositionForView(r), 0);
        assertEquals(main.getString(R.string.device_offline_notify), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void controlsATypeNineDeviceOverTheCloudThenTheLan() throws Exception {
        final String mac = "C89346A20001";
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        final Activity c = open(main, "Room 1");
        assertTrue(c instanceof AirCleanerCOneControlNewSevenActivity);
        assertEquals("Room 1", text(c, R.id.top_title));
        assertTrue(dev(mac).isOnline());

        c.findViewById(R.id.air_volume_iv).performClick();
        await("fan level 3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).getFa() == 3 && "x3".equals(text(c, R.id.wind_speed_tv));
            }
        });
        c.findViewById(R.id.uv_iv).performClick();
        await("UV on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).isUv();
            }
        });
        c.findViewById(R.id.ion_iv).performClick();
        await("ion on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).isIon();
            }
        });
        c.findViewById(R.id.auto_iv).performClick();
        await("auto on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).isMo();
            }
        });
        c.findViewById(R.id.sleep_iv).performClick();
        await("sleeping at fan level 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).isSl() && "x1".equals(text(c, R.id.wind_speed_tv));
            }
        });

        c.findViewById(R.id.timer_iv).performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) timer.findViewById(R.id.time_on_off_cb)).setChecked(true);
        View wheel = timer.findViewById(R.id.wv_hour);
        drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, -wheel.getHeight() / 5f);
        timer.findViewById(R.id.confirm_timer_rel).performClick();
        await("a 2 h timer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).getTi() == 120 && (c.getString(R.string.timer_type) + " 2" + c.getString(R.string.hour))
                        .equals(text(c, R.id.timer_tv));
            }
        });

        c.findViewById(R.id.lock_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_lc_rel).performClick();
        await("child lock on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).isLc() && c.findViewById(R.id.lc_locked_rel).isShown();
            }
        });
        c.findViewById(R.id.cancel_lock_iv).performLongClick();
        await("child lock off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dev(mac).isLc() && !c.findViewById(R.id.lc_locked_rel).isShown();
            }
        });

        cloud.setLanOnly(mac, true);
        await("only on the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dev(mac).isOnline() && dev(mac).isLocalConnect();
            }
        });
        c.findViewById(R.id.switch_iv).performClick();
        await("switched off over the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dev(mac).isPw() && "-".equals(text(c, R.id.pm_value_tv));
            }
        });
        assertFalse(c.findViewById(R.id.uv_iv).isClickable());
    }
}
