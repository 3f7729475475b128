/*
 * Exercises the purifier features end to end under Robolectric against the `cloud` object, which
 * binds accounts to purifiers and lets each test change how those purifiers answer. Most tests
 * follow one path: logInWith creates a fresh account and reaches the device tab, then await pumps
 * the app's loopers until the list, a control screen or DeviceHolder shows the expected state. The
 * helpers row, open, tap, drag and state work on a screen and on the Device object that
 * DeviceHolder keeps for each mac. The last tests skip the screens and check CommandBuilder,
 * LengthFieldBasedFrameDecoder and ReceviedDataParser directly with hand-built byte frames. State
 * shared across tests lives in the static accounts counter, in the DeviceHolder and Mobile
 * singletons, and in the cloud.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.activity.AirCleanerCOneControlActivity;
import com.pelralia.iotree.activity.AirCleanerCOneControlNewSevenActivity;
import com.pelralia.iotree.activity.AirCleanerCTwoControlActivity;
import com.pelralia.iotree.activity.BaseActivity;
import com.pelralia.iotree.activity.EditDeviceActivity;
import com.pelralia.iotree.communication.CommandBuilder;
import com.pelralia.iotree.communication.ReceviedDataParser;
import com.pelralia.iotree.communication.ServerReceiverThread;
import com.pelralia.iotree.communication.TcpSender;
import com.pelralia.iotree.db.DeviceDao;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;
import com.pelralia.iotree.engine.SynchUpDeviceTask;
import com.pelralia.iotree.fragment.DevicesFragment;
import com.pelralia.iotree.service.SynchUpService;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.ByteUtil;
import com.pelralia.iotree.utils.LengthFieldBasedFrameDecoder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.StandInCloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTestBase {

    private static int accounts;
    /**
     * Address of the account from the latest logInWith; later steps of a test use it to bind more
     * devices or to revoke that account's tokens.
     */
    private String user;

    /** A new account with these purifiers (mac, type code) bound, logged in: the device tab. */
    private Activity logInWith(String... macTypes) throws Exception {
        // Pre-increment, so the first account is dev1 and not dev0.
        user = "dev" + (++accounts) + "@example.com";
        cloud.addUser(user, "secret1");
        // Arguments come in pairs of mac and type code, so an odd count fails on the missing type.
        // The pair index sets the name: i = 0 gives "Room 1" and i = 4 gives "Room 3", which is
        // the name the other helpers look up.
        for (int i = 0; i < macTypes.length; i += 2) {
            cloud.addDevice(user, macTypes[i], macTypes[i + 1], "Room " + (i / 2 + 1), "Hangzhou");
        }
        // Every device is bound on the cloud before the app starts, so the first device list after
        // log-in already holds them all.
        Activity login = AppStart.launch();
        AccountTest.logIn(login, user, "secret1");
        return AccountTest.next(login);
    }

    /** Lets the app's clock run while the cloud and devices answer, until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second budget is wall-clock time, not the Robolectric clock. Each pass moves the
        // app's clock on by 100 ms and then sleeps 20 ms of real time, so one real second advances
        // the app by a few hundred milliseconds at most.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advancing the main looper by a set time runs posted delays and timers such as
            // heartbeats and retries, not just the messages already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // Only background loopers whose thread name starts with "Puremate_" and that are
                // still alive are drained; a dead thread's looper is skipped so idle is never
                // called on it.
                if (l.getThread().getName().startsWith("Puremate_") && l.getThread().isAlive()) {
                    shadowOf(l).idle();
                }
            }
            // The condition runs on the test thread after the loopers have been drained. Any
            // exception it throws ends the wait at once and is not treated as false.
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns null when DeviceHolder has no device for the mac; the deletion test relies on that
     * null to see that a device has gone.
     */
    static Device dev(String mac) {
        return DeviceHolder.getInstance().getDevice(mac);
    }

    /** The list row showing the device of this name. */
    static View row(Activity main, String name) {
        // Only views on screen are searched, because getChildCount counts visible children only: a
        // row scrolled off returns null. The header at child 0 has no ac_name_tv and is skipped
        // through the null check.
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
        // A null view gives null so callers can chain it after row(), but an id missing from the
        // view still throws when it is cast and read.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so it also finds ids that sit outside the activity's content
     * view.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Waits until the device's row shows it switched on with a PM2.5 reading. */
    static void awaitRunning(final Activity main, final String name) throws Exception {
        await(name + " on with PM2.5", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the row again on every pass, because the adapter may rebind or recycle the
                // row views between polls.
                View r = row(main, name);
                // Both must hold at once: the switch label equals the "open" string and the PM2.5
                // text is only digits. The "-" shown before any reading, or for an offline device,
                // does not match.
                return r != null && main.getString(R.string.open).equals(text(r, R.id.switch_tv))
                        && text(r, R.id.pm_tv).matches("\\d+");
            }
        });
    }

    /** Taps a device's row; returns the screen it opens. */
    static Activity open(Activity main, String name) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        View r = row(main, name);
        // Goes through the ListView's own click path with the row's real position, which takes the
        // header into account, so the adapter's item listener sees the same position as a tap
        // would.
        list.performItemClick(r, list.getPositionForView(r), 0);
        return AccountTest.next(main);
    }

    /** A finger drag on a view from (x, y) by (dx, dy), slow enough to settle where it ends. */
    static void drag(View v, float x, float y, float dx, float dy) {
        // All events share the down time t and carry event times ahead of the current clock; the
        // clock is not advanced while they are sent.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves at 500 ms steps, each a quarter of the way. With dy = 1500 the finger goes to
        // y + 375, 750, 1125 and 1500 over two seconds, a speed low enough that the list treats it
        // as a drag and not a fling.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        // The finger is lifted two seconds after the last move at the same point, so the release
        // speed is close to zero and nothing moves on after the drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void deviceListShowsOnlineLocalAndOfflineDevices() throws Exception {
        // One device of each type code (E1 and C2), so list rows for both kinds are checked.
        final Activity main = logInWith("C89346A10001", "E1", "C89346A10002", "C2");
        awaitRunning(main, "Room 1");
        awaitRunning(main, "Room 2");
        // Polls the flags behind the rows: Mobile.connected for the phone's cloud link, isOnline
        // for each device on the cloud, and isLocalConnect for each device on the LAN.
        await("both on the cloud and the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Mobile.getInstance().connected && dev("C89346A10001").isOnline() && dev("C89346A10002").isOnline()
                        && dev("C89346A10001").isLocalConnect() && dev("C89346A10002").isLocalConnect();
            }
        });

        // The cloud now reports Room 2 offline while it still answers on the LAN, so its row must
        // keep showing it switched on from local data.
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
        // Dragging down 1500 px from y = 5 at the top of the list pulls the refresh header, and
        // the reload is what shows the Room 3 that was just bound.
        drag(list, 100, 5, 0, 1500);
        awaitRunning(main, "Room 3");
        // The reload must not change the link state already known: Room 1 stays online and Room 2
        // stays LAN-only.
        assertTrue(dev("C89346A10001").isOnline());
        assertFalse(dev("C89346A10002").isOnline());

        // Waits until Room 1 has answered heartbeats on the LAN (a positive interval), so the
        // switch to offline below comes from a device that had been answering and then stopped.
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
        // An offline row shows "-" in place of a PM2.5 reading.
        assertEquals("-", text(row(main, "Room 1"), R.id.pm_tv));
        View r = row(main, "Room 1");
        // A tap on an offline row only shows a toast; getNextStartedActivity returning null proves
        // that no control screen was started.
        list.performItemClick(r, list.getPositionForView(r), 0);
        assertEquals(main.getString(R.string.device_offline_notify), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** What the device reported last: a switch (1 on, 0 off), its fan level or its timer in minutes. */
    static int state(String mac, String field) {
        // Throws NullPointerException if the device is not in DeviceHolder, so a test should call
        // this only after the device is listed.
        Device d = dev(mac);
        if (field.equals("fan")) {
            return d.getFa();
        }
        if (field.equals("timer")) {
            return d.getTi();
        }
        // Any name not matched earlier falls through to the lock flag, so "lock" or an unknown
        // name both read isLc; for example state(mac, "ion") is 1 while isIon() is true.
        boolean on = field.equals("power") ? d.isPw() : field.equals("auto") ? d.isMo() : field.equals("sleep") ? d.isSl()
                : field.equals("uv") ? d.isUv() : field.equals("ion") ? d.isIon() : d.isLc();
        return on ? 1 : 0;
    }

    static void awaitState(final String mac, final String field, final int value) throws Exception {
        await(field + " " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the state the device reported, not what the screen shows, so a screen
                // that changes its icon before the device answers does not pass early.
                return state(mac, field) == value;
            }
        });
    }

    /**
     * Taps a control and waits until the device reports the state it set. A frame first: until the
     * screen is drawn, its pending layout holds back the service's answer to its bind.
     */
    static void tap(Activity c, int id, String mac, String field, int value) throws Exception {
        // Matches the class comment's reason: one 100 ms frame before the click lets the screen's
        // pending layout run, so the service answer the screen needs is delivered first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // performClick runs the control's listener on the test thread, so any command it sends is
        // queued before awaitState starts polling.
        c.findViewById(id).performClick();
        awaitState(mac, field, value);
    }

    /** Sets a 2 h timer on the timer dialog's wheel; waits until the device and then the screen show it. */
    static void setTimer(final Activity c, final String mac) throws Exception {
        c.findViewById(R.id.timer_iv).performClick();
        // The timer button opens a dialog; getLatestDialog is the handle used to reach its
        // checkbox, wheel and confirm button.
        Dialog timer = ShadowDialog.getLatestDialog();
        // The frame after showing the dialog gives the wheel its width and height, which the drag
        // below is computed from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((CheckBox) timer.findViewById(R.id.time_on_off_cb)).setChecked(true);
        View wheel = timer.findViewById(R.id.wv_hour);
        // From the wheel's center, drags up by a fifth of its height; the test expects that to
        // land on the 2 h entry.
        drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, -wheel.getHeight() / 5f);
        timer.findViewById(R.id.confirm_timer_rel).performClick();
        await("a 2 h timer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 120 minutes on the device, and the screen's text built from the timer_type
                // string, " 2" and the hour string, must both hold before the wait ends.
                return state(mac, "timer") == 120 && (c.getString(R.string.timer_type) + " 2" + c.getString(R.string.hour))
                        .equals(text(c, R.id.timer_tv));
            }
        });
    }

    /** Waits until the screen shows the device switched off: the control no longer takes taps. */
    static void awaitDisabled(final Activity c, final int id) throws Exception {
        await("the controls off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the device reports power off, the screen stops the control from taking
                // taps; isClickable false is the sign used here.
                return !c.findViewById(id).isClickable();
            }
        });
    }

    /** Locks the device after the confirmation dialog; a long press on the lock screen unlocks it. */
    static void lockAndUnlock(final Activity c, final String mac) throws Exception {
        c.findViewById(R.id.lock_iv).performClick();
        // The lock needs a confirmation: the lock button opens a dialog and only its
        // confirm_lc_rel sends the lock.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_lc_rel).performClick();
        awaitLock(c, mac, true);
        // A long press is used and not a click; the test unlocks with performLongClick on
        // cancel_lock_iv.
        c.findViewById(R.id.cancel_lock_iv).performLongClick();
        awaitLock(c, mac, false);
    }

    static void awaitLock(final Activity c, final String mac, final boolean on) throws Exception {
        await("lock " + on, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Lock state is checked on both sides: the device's isLc, and whether the
                // lc_locked_rel overlay is shown, each matching on.
                return dev(mac).isLc() == on && c.findViewById(R.id.lc_locked_rel).isShown() == on;
            }
        });
    }

    @Test
    public void controlsATypeNineDeviceOverTheCloudThenTheLan() throws Exception {
        final String mac = "C89346A20001";
        // Type code E1 opens AirCleanerCOneControlNewSevenActivity, as the instanceof check right
        // after the open shows.
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        final Activity c = open(main, "Room 1");
        assertTrue(c instanceof AirCleanerCOneControlNewSevenActivity);
        assertEquals("Room 1", text(c, R.id.top_title));
        assertTrue(dev(mac).isOnline());

        tap(c, R.id.air_volume_iv, mac, "fan", 2);
        // The screen has its own text for the fan level: level 2 reported by the device must show
        // as "x2".
        await("the screen at fan level 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "x2".equals(text(c, R.id.wind_speed_tv));
            }
        });
        tap(c, R.id.uv_iv, mac, "uv", 1);
        tap(c, R.id.ion_iv, mac, "ion", 1);
        tap(c, R.id.auto_iv, mac, "auto", 1);
        tap(c, R.id.sleep_iv, mac, "sleep", 1);
        // Turning on sleep mode is expected to drop the device to fan level 1, and the screen to
        // follow with "x1".
        await("sleeping at fan level 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state(mac, "fan") == 1 && "x1".equals(text(c, R.id.wind_speed_tv));
            }
        });
        setTimer(c, mac);
        lockAndUnlock(c, mac);

        // The rest of the test runs with the device only on the LAN, so the power-off below must
        // reach it through the local link and not the cloud.
        cloud.setLanOnly(mac, true);
        await("only on the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dev(mac).isOnline() && dev(mac).isLocalConnect();
            }
        });
        tap(c, R.id.switch_iv, mac, "power", 0);
        awaitDisabled(c, R.id.uv_iv);
        // Once switched off, the screen shows "-" in place of the PM2.5 value.
        assertEquals("-", text(c, R.id.pm_value_tv));
    }

    @Test
    public void controlsATypeFiveDeviceAndSharesItsScreenForPoints() throws Exception {
        String mac = "C89346A30001";
        Activity main = logInWith(mac, "C2");
        awaitRunning(main, "Room 1");
        // The screen's clouds restart their animation without end: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused (the existing comment gives why), frames run only when a
        // helper moves the clock on, such as the frame in tap.
        Activity c = open(main, "Room 1");
        // Type code C2 opens AirCleanerCTwoControlActivity.
        assertTrue(c instanceof AirCleanerCTwoControlActivity);
        // This screen uses air_volume_s_iv for the fan, not air_volume_iv as on the type-nine
        // screen.
        tap(c, R.id.air_volume_s_iv, mac, "fan", 3);
        tap(c, R.id.auto_iv, mac, "auto", 1);
        tap(c, R.id.sleep_iv, mac, "sleep", 1);
        setTimer(c, mac);
        tap(c, R.id.switch_iv, mac, "power", 0);
        awaitDisabled(c, R.id.auto_iv);

        // The top-right button opens a popup window and not a dialog, so it is found through the
        // application's latest popup.
        c.findViewById(R.id.top_right_rel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_rel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_to_moments_rel).performClick();
        // Sharing to moments must earn 10 points on the account, read back from the cloud's score
        // API with the app's token.
        await("10 share points", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("/api/score/info").contains("\"totalScore\":10");
            }
        });
        // Sharing also saves one image of the screen as a PNG file in FileStorage's icon
        // directory.
        String[] shots = new FileStorage().getIconDir().list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].endsWith(".png"));
    }

    @Test
    public void theNineKeyScreenOpenedWithAMacShowsTheOutdoorPmAndControls() throws Exception {
        String mac = "C89346A40001";
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        ShadowChoreographer.setPaused(true);
        // The screen is built straight from an Intent carrying the mac in the "mac" extra, without
        // going through the device list.
        final Activity c = Robolectric.buildActivity(AirCleanerCOneControlActivity.class,
                new Intent(main, AirCleanerCOneControlActivity.class).putExtra("mac", mac)).setup().get();
        assertEquals("Room 1", text(c, R.id.top_title));
        await("the outdoor PM2.5", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The outdoor text must hold a whole number of at least 1 with a space on each
                // side, so a zero or an empty reading does not match.
                return text(c, R.id.outdoor_pm_value_tv).matches(".* [1-9][0-9]* .*");
            }
        });
        // Same controls as the type-nine screen, but this one uses the air_volume_s_iv id for the
        // fan.
        tap(c, R.id.air_volume_s_iv, mac, "fan", 2);
        tap(c, R.id.uv_iv, mac, "uv", 1);
        tap(c, R.id.ion_iv, mac, "ion", 1);
        tap(c, R.id.auto_iv, mac, "auto", 1);
        tap(c, R.id.sleep_iv, mac, "sleep", 1);
        setTimer(c, mac);
        lockAndUnlock(c, mac);
        tap(c, R.id.switch_iv, mac, "power", 0);
        awaitDisabled(c, R.id.uv_iv);
    }

    @Test
    public void theTypeNineScreenAsksItsDeviceForItsStateWhenItOpens() throws Exception {
        String mac = "C89346A20002";
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        // The wait is measured on the app's clock: 3 s past now, so that the list's own status
        // queries have been answered before the reading is taken.
        final long settled = SystemClock.uptimeMillis() + 3000;
        await("the list's own queries answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SystemClock.uptimeMillis() > settled;
            }
        });
        // The PM2.5 value the list showed when it settled; the screen's value must fall below it.
        final int listed = dev(mac).getPmValue();
        // This is a real sleep and not an await, so the device's reading keeps dropping while the
        // app's clock stands still.
        Thread.sleep(3000); // the purifier cleans the air meanwhile
        final Activity c = open(main, "Room 1");
        await("the reading of now", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A lower value than the list's can only come from a newer answer from the device,
                // which shows the screen asked for the state itself when it opened.
                return Integer.parseInt(text(c, R.id.pm_value_tv)) < listed;
            }
        });
    }

    @Test
    public void controlScreensOutliveTheirDeviceLeavingTheList() throws Exception {
        // five is C2 as Room 1, nine is E1 as Room 2, and other is E1 as Room 3, following the
        // order of the pairs given to logInWith.
        final String five = "C89346A30002", nine = "C89346A30003", other = "C89346A30004";
        Activity main = logInWith(five, "C2", nine, "E1", other, "E1");
        awaitRunning(main, "Room 1");
        awaitRunning(main, "Room 3");
        awaitOnCloud(other);
        ShadowChoreographer.setPaused(true);
        Activity c2 = open(main, "Room 1");
        // The second screen is built from an Intent with the mac, so both the C2 screen (from the
        // list) and the E1 screen are open at once.
        Activity c1 = create(new Intent(main, AirCleanerCOneControlActivity.class).putExtra("mac", nine));
        // Both were removed on another phone: a reloaded list holds only the third.
        DeviceHolder.getInstance().getDeviceList().removeAll(Arrays.asList(dev(five), dev(nine)));
        // Each change of the third device's link refreshes every screen.
        for (final boolean lanOnly : new boolean[]{true, false}) {
            // Each switch to LAN-only and back changes the link of other, the device still in the
            // list, and the await waits for its online flag to follow.
            cloud.setLanOnly(other, lanOnly);
            await("Room 3 online " + !lanOnly, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dev(other).isOnline() != lanOnly;
                }
            });
        }
        // Pause and resume make each screen refresh with its device gone from the list; the titles
        // checked after show they kept their device's name.
        controllers.get(c1).pause().resume();
        controllers.get(c2).pause().resume();
        assertEquals("Room 1", text(c2, R.id.top_title));
        assertEquals("Room 2", text(c1, R.id.top_title));
    }

    /** Whether the screen's filter button is blinking: its next blink is queued. */
    static boolean blinking(Activity c) throws Exception {
        // Reads the private mHandler field by reflection; a screen class without that field throws
        // NoSuchFieldException.
        Field handler = c.getClass().getDeclaredField("mHandler");
        handler.setAccessible(true);
        // Blinking is taken to mean that a message with this code is queued on the handler, so no
        // queued message means no blinking.
        return ((Handler) handler.get(c)).hasMessages(8738);
    }

    /** Waits until the screen shows the filter due: its reset button takes taps. */
    static void awaitDue(final Activity c) throws Exception {
        await("the filter due", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // filter_set_iv is expected to take taps only once the filter is shown as due.
                return c.findViewById(R.id.filter_set_iv).isClickable();
            }
        });
    }

    /** A type-five screen whose device reports a worn filter, on the page of the blinking reset button. */
    private Activity blinkingScreen(String mac) throws Exception {
        Activity main = logInWith(mac, "C2");
        awaitRunning(main, "Room 1");
        ShadowChoreographer.setPaused(true);
        final Activity c = open(main, "Room 1");
        // The cloud is set so the device reports a filter use of 2950, which the test expects to
        // make the filter due.
        cloud.useFilter(mac, 2950);
        // Switching auto mode on gets an answer from the device, and that answer carries the
        // filter life the app checks.
        tap(c, R.id.auto_iv, mac, "auto", 1); // its answer carries the filter's life
        awaitDue(c);
        ((ViewPager) c.findViewById(R.id.view_pager)).setCurrentItem(1);
        await("the alarm blinking", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return blinking(c);
            }
        });
        return c;
    }

    @Test
    public void theFilterAlarmStopsForANewFilter() throws Exception {
        final String mac = "C89346A30005";
        final Activity c = blinkingScreen(mac);
        // A use of 0 makes the device report a new filter on its next answer.
        cloud.useFilter(mac, 0);
        // Switching auto off gets that new answer to the app.
        tap(c, R.id.auto_iv, mac, "auto", 0);
        await("a new filter, no blinking", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A filter time above 150 shows the app took in the new value, and no queued blink
                // shows the alarm stopped.
                return dev(mac).getFiTime() > 150 && !blinking(c);
            }
        });
    }

    @Test
    public void theFilterAlarmEndsWithItsScreen() throws Exception {
        Activity c = blinkingScreen("C89346A30006");
        c.finish();
        // Drives the screen through pause, stop and destroy; the idle after runs anything those
        // steps posted before the handler is checked.
        controllers.get(c).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After the screen is destroyed, no blink message may be left on its handler.
        assertFalse(blinking(c));
    }

    @Test
    public void renameIsStoredUploadedAndTitledAndTheFirmwareUpdates() throws Exception {
        String mac = "C89346A50001";
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        Activity c = open(main, "Room 1");
        c.findViewById(R.id.top_right_rel).performClick();
        // The top-right button starts EditDeviceActivity; its Intent is taken from the shadow and
        // started by hand so the test holds the edit screen.
        Intent toEdit = shadowOf(c).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(EditDeviceActivity.class, toEdit).setup().get();
        // The edit screen shows the firmware version the device reports, "2.1", after the
        // wifi_firmware label.
        assertEquals(edit.getString(R.string.wifi_firmware) + "2.1", text(edit, R.id.wifi_firmware_tv));
        await("the update offer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The update offer is a dialog that has a confirm_rel button; the wait ends once
                // it is showing.
                return d != null && d.isShowing() && d.findViewById(R.id.confirm_rel) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_rel).performClick();
        // Confirming shows the update_finish_tip toast at once, before the cloud reports the new
        // firmware.
        assertEquals(edit.getString(R.string.update_finish_tip), ShadowToast.getTextOfLatestToast());
        await("firmware 2.2 on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The new firmware version, 2.2, must then show in the cloud's device list.
                return api("/api/device/list").contains("\"softVersion\":\"2.2\"");
            }
        });

        ((EditText) edit.findViewById(R.id.edit_et)).setText("Bedroom");
        edit.findViewById(R.id.submit_bt).performClick();
        // Submitting finishes the edit screen, and the new name is stored locally as the first
        // entry still to be uploaded.
        assertTrue(edit.isFinishing());
        assertEquals("Bedroom", new DeviceDao().getUnsynchList().get(0).getDeviceName());
        // The upload service that log-in started (Robolectric runs no started service by itself).
        Intent started;
        // Skips started services until the one whose action is SynchUpService's class name; the
        // loop expects that service to have been started during log-in.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SynchUpService.class.getName().equals(started.getAction()));
        // Creates that service and runs one start command on it, which is what uploads the pending
        // names.
        Robolectric.buildService(SynchUpService.class, started).create().startCommand(0, 1);
        await("the name uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The upload is done when the cloud lists the new name and no device is left to be
                // uploaded.
                return api("/api/device/list").contains("\"deviceName\":\"Bedroom\"") && new DeviceDao().getUnsynchList().isEmpty();
            }
        });
        // Hands the edit screen's result back to the control screen, which then changes its title
        // to the new name.
        shadowOf(c).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Bedroom", text(c, R.id.top_title));
    }

    /** A rename the cloud refuses (the session ended) stays to be uploaded, and reaches the cloud after the next log-in. */
    @Test
    public void aRefusedUploadStaysToBeSentAgain() throws Exception {
        String mac = "C89346A50011";
        Activity main = logInWith(mac, "E1");
        Device d = dev(mac);
        d.setDeviceName("Study");
        // Storing with false keeps the device as one to upload, as the unsynch list checked below
        // shows.
        new DeviceDao().updateDevice(d, false);
        // Revoking the account's tokens makes the cloud refuse the upload that runs next.
        cloud.revokeTokens(user);
        new SynchUpDeviceTask(main).run();
        Activity login = AccountTest.loginForm(main);
        // After the refused upload the rename is still waiting to be sent.
        assertEquals("Study", new DeviceDao().getUnsynchList().get(0).getDeviceName());
        AccountTest.logIn(login, user, "secret1");
        AccountTest.next(login);
        // With a new token from the second log-in, running the same task again uploads the kept
        // name.
        new SynchUpDeviceTask(main).run();
        await("the name uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("/api/device/list").contains("\"deviceName\":\"Study\"") && new DeviceDao().getUnsynchList().isEmpty();
            }
        });
    }

    /** With no user stored (before the first log-in), a device is still found, edited and removed under the empty name. */
    @Test
    public void devicesWithoutAStoredUserAreEditedAndRemoved() throws Exception {
        Device d = new Device();
        d.setMac("C89346A50012");
        d.setDeviceName("Hall");
        DeviceDao dao = new DeviceDao();
        // No user is stored, so the device is saved under the empty user name that getByUser reads
        // back.
        dao.addDevice(d, false);
        d.setDeviceName("Porch");
        // Storing with true leaves the device out of the list to upload, which the empty
        // getUnsynchList confirms.
        dao.updateDevice(d, true);
        Device stored = dao.getByUser().get(0);
        assertEquals("Porch", stored.getDeviceName());
        assertTrue(dao.getUnsynchList().isEmpty());
        // Removing the device through DeviceHolder also deletes it from the DAO, so getByUser is
        // empty afterwards.
        DeviceHolder.getInstance().removeDevice(stored);
        assertTrue(dao.getByUser().isEmpty());
    }

    @Test
    public void deletesTheDeviceOfASlidOpenRecycledRow() throws Exception {
        final Activity main = logInWith("C89346A60001", "E1", "C89346A60002", "E1", "C89346A60003", "C2",
                "C89346A60004", "E1", "C89346A60005", "C2", "C89346A60006", "E1");
        final ListView list = (ListView) main.findViewById(R.id.list);
        await("six rows on the LAN to scroll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All six devices must be on the LAN first, so no row changes its state while the
                // list scrolls.
                for (Device d : DeviceHolder.getInstance().getDeviceList()) {
                    if (!d.isLocalConnect()) {
                        return false;
                    }
                }
                // The count includes the pull-refresh header, so six devices give 7.
                return list.getCount() == 7;
            }
        });
        // Drags up from 10 px above the bottom to 20 px below the top, nearly the list's whole
        // height, to scroll the lower rows into view and recycle row views.
        drag(list, list.getWidth() * 0.6f, list.getHeight() - 10, 0, 20 - list.getHeight());
        await("rows scrolled in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getFirstVisiblePosition() >= 3;
            }
        });
        // The last visible row is a recycled view now bound to a lower device; deleting through it
        // must remove that device and not the one the view showed first.
        View r = list.getChildAt(list.getChildCount() - 1);
        final String name = text(r, R.id.ac_name_tv);
        // Sliding the row left by half the list width from its middle opens it to show the delete
        // button.
        drag(list, list.getWidth() * 0.6f, r.getTop() + r.getHeight() / 2f, -list.getWidth() / 2f, 0);
        r.findViewById(R.id.delete_rel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_rel).performClick();
        // The name is "Room N", so substring(5) gives N, and with the macs above "Room 4" maps to
        // C89346A60004.
        final String mac = "C89346A6000" + name.substring(5);
        await(name + " unbound and gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The device must be gone from both the cloud's list and DeviceHolder.
                return !api("/api/device/list").contains(mac) && dev(mac) == null;
            }
        });
        // Of the six devices only the deleted one is gone.
        assertEquals(5, DeviceHolder.getInstance().getDeviceList().size());
    }

    /** Share on a slid-open second row, with no phone linked yet, links the phone for that row's device. */
    @Test
    public void sharingASlidOpenRowFirstLinksThePhoneForItsDevice() throws Exception {
        final Activity main = logInWith("C89346A90001", "E1", "C89346A90002", "E1");
        final ListView list = (ListView) main.findViewById(R.id.list);
        await("two rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 0 is the header, so child 2 is the second device row; the wait lasts until
                // that row has a name.
                return list.getChildCount() >= 3 && text(list.getChildAt(2), R.id.ac_name_tv) != null;
            }
        });
        View r = list.getChildAt(2);
        // Builds the mac from the row's name the same way as in the delete test: "Room 2" maps to
        // C89346A90002.
        String mac = "C89346A9000" + text(r, R.id.ac_name_tv).substring(5);
        // Slides the row open so its share button can be reached.
        drag(list, list.getWidth() * 0.6f, r.getTop() + r.getHeight() / 2f, -list.getWidth() / 2f, 0);
        r.findViewById(R.id.common_share_rel).performClick();
        // With no phone linked, sharing first asks to link one; confirming must start a screen
        // that gets this row's mac in "macAddress".
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_link_rel).performClick();
        assertEquals(mac, waitStarted(main).getStringExtra("macAddress"));
    }

    /** Scrolled down the list, a finger drawn downward mid-list scrolls it and pulls no refresh header. */
    @Test
    public void aDownwardDragMidListPullsNoHeader() throws Exception {
        Activity main = logInWith("C89346A70001", "E1", "C89346A70002", "E1", "C89346A70003", "E1",
                "C89346A70004", "E1", "C89346A70005", "E1", "C89346A70006", "E1");
        final ListView list = (ListView) main.findViewById(R.id.list);
        await("six rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 7 && list.getChildCount() > 0;
            }
        });
        View header = list.getChildAt(0);
        // The header's top padding while hidden; it grows when a pull is shown, so an equal value
        // later means no pull.
        int hidden = header.getPaddingTop();
        // Scrolls so the list is no longer at the top; the idle lets that layout run.
        list.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() * 0.6f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves of 30 px down each, 90 px in total, from mid-list, with the header still
        // hidden at the end.
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + 30 * i, 0));
        }
        assertEquals(hidden, header.getPaddingTop());
        // The up event ends the touch gesture that was started.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 90, 0));
    }

    /** The device tab made again (e.g. on rotation) leaves no second listener for message updates. */
    @Test
    public void aRecreatedDeviceTabListensForUpdatesOnce() throws Exception {
        Activity main = logInWith("C89346A80001", "E1");
        // The count is taken after log-in, so only the growth across the recreate matters.
        int listening = updateListeners(main);
        controllers.get(main).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listening, updateListeners(main));
    }

    /** Device tabs that listen for message updates (the manager outlives each test's screens). */
    private static int updateListeners(Activity main) throws Exception {
        // Reads LocalBroadcastManager's private mReceivers map by reflection; its keys are the
        // registered receivers.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        int listening = 0;
        // Uses the application context's instance, which is the one kept across screens.
        for (Object receiver : ((Map<?, ?>) field.get(LocalBroadcastManager.getInstance(main.getApplicationContext()))).keySet()) {
            // Counts only receivers of classes nested in DevicesFragment, whose names start with
            // DevicesFragment's class name and a "$".
            if (receiver.getClass().getName().startsWith(DevicesFragment.class.getName() + "$")) {
                listening++;
            }
        }
        return listening;
    }

    @Test
    public void pmHistoryChartsTheRecordedReadings() throws Exception {
        String mac = "C89346A70001";
        // One hour in milliseconds; the readings below are placed 3 hours, 48 hours and 61 days
        // before now.
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        Activity main = logInWith(mac, "E1");
        // Two readings in the same hour, 80 and 90, which the hour chart is expected to show as
        // their mean, 85.
        cloud.recordPm(mac, 80, now - 3 * hour);
        cloud.recordPm(mac, 90, now - 3 * hour);
        // Readings at 48 hours and 61 days land on the day chart and the month chart.
        cloud.recordPm(mac, 60, now - 48 * hour);
        cloud.recordPm(mac, 40, now - 61 * 24 * hour);
        awaitRunning(main, "Room 1");
        Activity c = open(main, "Room 1");
        // Tapping the PM2.5 value opens the history screen.
        c.findViewById(R.id.pm_value_tv).performClick();
        Activity history = AccountTest.next(c);
        // The hour chart's label is the day and hour of the reading with the minutes as "00".
        assertChartShows(history, R.id.hours_linechart, new SimpleDateFormat("MM-dd HH:00").format(now - 3 * hour), 85);
        history.findViewById(R.id.day_rel).performClick();
        // The day chart is checked after switching with day_rel.
        assertChartShows(history, R.id.days_linechart, new SimpleDateFormat("MM-dd").format(now - 48 * hour), 60);
        history.findViewById(R.id.month_rel).performClick();
        // The month label is worked out with Calendar 61 days back, in the same format as the
        // chart's.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.DAY_OF_MONTH, -61);
        assertChartShows(history, R.id.months_linechart, new SimpleDateFormat("yyyy-MM").format(month.getTime()), 40);
    }

    /** Waits until the chart has its data, then finds the point under the label. */
    private static void assertChartShows(final Activity a, final int chartId, String label, float pm) throws Exception {
        // Reads LineChart's private mData field by reflection, because the chart's data is set
        // once the history loads.
        final Field data = LineChart.class.getDeclaredField("mData");
        data.setAccessible(true);
        await("the chart", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return data.get(a.findViewById(chartId)) != null;
            }
        });
        LineData d = (LineData) data.get(a.findViewById(chartId));
        // Finds the point under the label; indexOf gives -1 for a missing label, which fails the
        // check below.
        int x = d.getXVals().indexOf(label);
        // The label must be at index 3 or later; the failure message prints all the x labels.
        assertTrue(label + " in " + d.getXVals(), x >= 3);
        // Compares the y value at that index with the expected PM2.5 within 0.01.
        assertEquals(pm, d.getDataSets().get(0).getYVals().get(x).getVal(), 0.01f);
    }

    @Test
    public void aNetworkChangeRelinksToTheCloud() throws Exception {
        final String mac = "C89346A80001";
        Activity main = logInWith(mac, "E1");
        awaitOnCloud(mac);
        // The socket before the change; a new link is a different socket object.
        final Socket before = TcpSender.getInstance().getSocket();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi is set up as connected and made the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // A Wi-Fi-only phone: it has no mobile network at all.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setActiveNetworkInfo(wifi);
        // As on a phone, the screen's receiver gets the screen as its context (Robolectric passes its ContextImpl).
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only receivers registered with the main screen's base context for the connectivity
        // action are called, each with the screen as its context.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getContext() == main.getBaseContext() && w.getIntentFilter().hasAction(change.getAction())) {
                w.getBroadcastReceiver().onReceive(main, change);
            }
        }
        await("a new link to the cloud", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new socket, the phone connected on the cloud, and the device online again.
                return TcpSender.getInstance().getSocket() != before && Mobile.getInstance().connected && dev(mac).isOnline();
            }
        });
    }

    static void awaitOnCloud(final String mac) throws Exception {
        await("on the cloud", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The phone must be connected to the cloud, and the device online on it.
                return Mobile.getInstance().connected && dev(mac).isOnline();
            }
        });
    }

    @Test
    public void aRefusedJoinLeavesThePhoneOnTheLanOnly() throws Exception {
        final String mac = "C89346A90001";
        final Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        awaitOnCloud(mac);
        final Socket before = TcpSender.getInstance().getSocket();
        // Changes the password on the cloud from secret1 to secret2, sending both as md5 hashes,
        // so the app's next join is refused.
        api("/api/user/setPassword?oldPwd=" + StandInCloud.md5("secret1") + "&newPwd=" + StandInCloud.md5("secret2"));
        ((BaseActivity) main).reLink();
        await("the join refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Socket now = TcpSender.getInstance().getSocket();
                // The new link must be a different socket than before while Mobile is not
                // connected.
                return now != null && now != before && !Mobile.getInstance().connected;
            }
        });
        await("the old link's reader gone, the device shown from the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // No ServerReceiverThread may still run, so the old link's reader has stopped.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof ServerReceiverThread && t.isAlive()) {
                        return false;
                    }
                }
                // The device is then shown from the LAN only.
                return !dev(mac).isOnline() && dev(mac).isLocalConnect();
            }
        });
        // The row still shows the device on with a reading, from the LAN.
        awaitRunning(main, "Room 1");
        assertFalse(Mobile.getInstance().connected);
    }

    /** A refresh reloads the device list; a device that answers every heartbeat is not searched for again. */
    @Test
    public void aDeviceAnsweringItsHeartbeatsIsNotSearchedForAfterTheListReloads() throws Exception {
        final String mac = "C89346A90004";
        Activity main = logInWith(mac, "E1");
        awaitRunning(main, "Room 1");
        await("heartbeats answered on the LAN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dev(mac).getInterval() > 0;
            }
        });
        // The Device object before the reload; after it, dev returns a new object.
        final Device before = dev(mac);
        // The number of times the cloud has seen this device searched for; a higher count means
        // another search.
        final int searched = cloud.searches(mac);
        drag(main.findViewById(R.id.list), 100, 5, 0, 1500);
        await("the list reloaded and the device found again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reload gives a new Device object and one more search, to find the device
                // again.
                return dev(mac) != before && cloud.searches(mac) > searched;
            }
        });
        int found = cloud.searches(mac);
        // Waits 20 s on the app's clock.
        final long until = SystemClock.uptimeMillis() + 20000;
        await("two heartbeat rounds", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SystemClock.uptimeMillis() >= until;
            }
        });
        // No further search happened in that time, and the device is still on the LAN.
        assertEquals(found, cloud.searches(mac));
        assertTrue(dev(mac).isLocalConnect());
    }

    @Test
    public void framesCarryHeadLengthAndCommandAndAreReadOneAtATime() throws Exception {
        Device d = new Device();
        d.setMac("C89346A90002");
        d.setCompanyCode("01");
        d.setDeviceType("E1");
        d.setAuthCode("99AC");
        d.setLockStatus(1);
        byte[] fan = CommandBuilder.setDeviceFA(d, 3);
        // The first 8 bytes are A1, 04 and the six bytes of the mac.
        assertEquals("A104C89346A90002", ByteUtil.toHexString(Arrays.copyOf(fan, 8)));
        // Bytes 8 and 9 give the length of everything after the first 10 bytes.
        assertEquals(fan.length - 10, ByteUtil.toGetInt(Arrays.copyOfRange(fan, 8, 10)));
        // From byte 12 the body carries company code 01, type E1, auth code 99AC, then 01 AA 33
        // and the ASCII text "fa::30,".
        assertEquals("01E199AC01AA33" + ByteUtil.toHexString("fa::30,".getBytes("US-ASCII")),
                ByteUtil.toHexString(Arrays.copyOfRange(fan, 12, fan.length)));
        byte[] power = CommandBuilder.setDevicePower(d, true);
        // Bytes 10 and 11 count up by one per command, wrapping at 32768.
        assertEquals((ByteUtil.toGetInt(Arrays.copyOfRange(fan, 10, 12)) + 1) % 32768, ByteUtil.toGetInt(Arrays.copyOfRange(power, 10, 12)));
        // toGetInt reads the two bytes as an unsigned big-endian number: 0xA9 × 256 + 0x7F = 43264
        // + 127 = 43391.
        assertEquals(43391, ByteUtil.toGetInt(new byte[]{(byte) 0xA9, 0x7F}));
        d.setAuthCode("");
        // With an empty auth code, no command is built and null comes back.
        assertNull(CommandBuilder.setDevicePower(d, true));

        // A frame whose length field says 2000, above the 1024 limit given to the decoder.
        byte[] tooLong = new byte[10 + 2000];
        tooLong[0] = (byte) 0xA1;
        tooLong[8] = (byte) (2000 >> 8);
        tooLong[9] = (byte) 2000;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tooLong);
        stream.write(fan);
        stream.write(power);
        InputStream in = new ByteArrayInputStream(stream.toByteArray());
        try {
            // The oversized frame must throw IOException and be skipped whole, so the next decode
            // starts at fan.
            new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1024, 8, 2, 0).decode(in);
            fail("a frame over 1024 bytes");
        } catch (IOException expected) {
            // skipped whole
        }
        byte[] body = new byte[1024];
        for (byte[] frame : new byte[][]{fan, power}) {
            // Each frame gets a new decoder; getData copies the bytes after the first 10 into body
            // and returns how many it copied.
            LengthFieldBasedFrameDecoder decoder = new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1024, 8, 2, 0);
            decoder.decode(in);
            assertArrayEquals(Arrays.copyOfRange(frame, 10, frame.length), Arrays.copyOf(body, decoder.getData(body, 0)));
        }
        // Nothing is left in the stream after the two frames.
        assertEquals(-1, in.read());
    }

    /** A frame as a purifier sends it on the LAN (flag bit 1), from the device of mac. */
    static byte[] lanFrame(String mac, byte[] cmd) {
        // 16 bytes of head followed by the command bytes.
        byte[] f = new byte[16 + cmd.length];
        f[0] = (byte) 0xA1;
        // Flag byte 2, which is bit 1 set.
        f[1] = 2;
        System.arraycopy(ByteUtil.parseHexStringToArray(mac), 0, f, 2, 6);
        // The length covers the 2 bytes at 10 and 11, the 4 bytes at 12 to 15, and the command, so
        // it is 6 plus the command's length.
        f[9] = (byte) (6 + cmd.length);
        // Company code 01, type E1, auth code 99AC, as used in the frame test above.
        System.arraycopy(new byte[]{1, (byte) 0xE1, (byte) 0x99, (byte) 0xAC}, 0, f, 12, 4);
        System.arraycopy(cmd, 0, f, 16, cmd.length);
        return f;
    }

    @Test
    public void theParserReadsTheStatusBlockAndDropsShortOrForeignFrames() throws Exception {
        // A status block ending in "$" and a line break.
        String block = "pw::10,uv::00,io::10,lc::00,sl::00,mo::10,fa::30,th::02345,ti::090,fi::25001,pm::10422$\r\n";
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(new byte[]{2, (byte) 0xAA, '6'});
        cmd.write(block.getBytes("US-ASCII"));
        // 3 bytes of command head plus 89 bytes of block make 92.
        assertEquals(92, cmd.size());
        byte[] status = lanFrame("C89346A90003", cmd.toByteArray());
        Device d = (Device) ReceviedDataParser.parseLocalData(status).get("device");
        assertTrue(d.isPw() && !d.isUv() && d.isIon() && !d.isLc() && !d.isSl() && d.isMo());
        // Per these assertions, th::02345 gives 23 and 45, fi::25001 gives 2500, and pm::10422
        // gives 42 and quality 2.
        assertEquals(Arrays.asList(3, 23, 45, 90, 2500, 42, 2), Arrays.asList(d.getFa(), d.getThTemperature(),
                d.getThDampness(), d.getTi(), d.getFiTime(), d.getPmValue(), d.getPmQualityValue()));

        // A status frame 5 bytes short gives null.
        assertNull(ReceviedDataParser.parseLocalData(Arrays.copyOf(status, status.length - 5)));
        // A frame with an empty command gives null.
        assertNull(ReceviedDataParser.parseLocalData(lanFrame("C89346A90003", new byte[0])));
        // A search frame built by CommandBuilder gives null.
        assertNull(ReceviedDataParser.parseLocalData(CommandBuilder.searchNewDevice("C3")));
        byte[] online = lanFrame("C89346A90003", new byte[]{(byte) 0x84, 0, 1});
        // One stream holds an empty frame and then an online frame.
        InputStream link = new ByteArrayInputStream(concat(lanFrame("C89346A90003", new byte[0]), online));
        // The empty frame gives null but is still read, so the next call reads the online frame.
        assertNull(ReceviedDataParser.parseServerData(link));
        assertEquals((byte) 0x84, ReceviedDataParser.parseServerData(link).get("cmdType"));
    }

    /** A device first found on the LAN has no firmware versions yet; the ones it reports are kept and stored. */
    @Test
    public void aDeviceFoundOnTheLanKeepsTheFirmwareItReports() throws Exception {
        // A stored user name, under which the found device is saved.
        new PreferenceStorage(RuntimeEnvironment.getApplication()).setUsername("lan@example.com");
        String mac = "C89346A90005";
        // A command 0x23 whose last six bytes are the mac C89346A90005.
        byte[] found = lanFrame(mac, new byte[]{0x23, 127, 0, 0, 1, (byte) 0xC8, (byte) 0x93, 0x46, (byte) 0xA9, 0, 5});
        assertEquals(1, ReceviedDataParser.parseLocalData(found).get("localNewDevice"));
        // A command 0x62 with two versions, each a count byte followed by that many chars: 3 with
        // "1.0", then 3 with "2.1".
        ReceviedDataParser.parseLocalData(lanFrame(mac, new byte[]{0x62, 3, '1', '.', '0', 3, '2', '.', '1'}));
        assertEquals("1.0", dev(mac).getHardVersion());
        // The first version is kept as the hardware version in DeviceHolder, and the second is
        // stored as the software version in the DAO.
        assertEquals("2.1", new DeviceDao().getValidList().get(0).getSoftVersion());
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros to the full length; the second array is then copied in after the
        // first.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** A GET of the stand-in cloud's API with the app's token. */
    static String api(String path) throws IOException {
        String token = new PreferenceStorage(RuntimeEnvironment.getApplication()).getToken();
        // Adds the token with "?" or, when the path already has a query, with "&".
        InputStream in = new URL(cloud.baseUrl() + path + (path.contains("?") ? "&" : "?") + "token=" + token).openStream();
        try {
            // The \A delimiter reads the whole stream as one token; an empty response makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
