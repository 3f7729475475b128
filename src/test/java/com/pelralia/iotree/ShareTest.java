/*
 * Robolectric tests that drive the device-sharing flows between two accounts against the fake
 * `cloud`, which each test seeds with users and devices first. The helpers do the driving. They
 * run the main looper with its clock moving on until a condition holds, and log accounts in and
 * out. Each next screen is built from the intent the previous one started, list rows are found by
 * their text, and swipe and pull gestures are made from raw touch events. The static `mainScreen`
 * controller is shared between logins, and `phones` numbers each linked phone. Each test must log
 * in with `appStart` true first, since every later `logInAs` destroys the controller the previous
 * login left in `mainScreen`.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.activity.ApplyCommonShareFromOtherActivity;
import com.pelralia.iotree.activity.ChooseCanCommonShareDeviceActivity;
import com.pelralia.iotree.activity.CommonShareToOtherActivity;
import com.pelralia.iotree.activity.DeviceCommonShareActivity;
import com.pelralia.iotree.activity.LinkPhoneActivity;
import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.storage.PreferenceStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.pelralia.iotree.AccountTest.type;
import static com.pelralia.iotree.AccountTest.waitForToast;
import static com.pelralia.iotree.AccountTest.waitUntilFinishing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /**
     * Incremented before use, so the first linked phone is "13900000001". Being static, it keeps
     * counting across the tests run in one JVM, so no two tests link the same number.
     */
    private static int phones;
    /** The MainActivity of the account logged in last. */
    static ActivityController<? extends Activity> mainScreen;

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall-clock time, not looper time. The condition is checked only
        // after a 20 ms idle, so even a condition true on entry costs one step.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // A short real sleep lets work on other threads post its results to the looper before
            // the next round.
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so a timeout ends the test with the waited-for
        // description in its message.
        fail("timed out waiting for " + what);
    }

    /**
     * The view's resource entry name is the timeout description. isShown also requires every
     * parent to be visible, so a view that is inflated but hidden keeps the wait going.
     */
    static void untilShown(final Activity a, final int id) throws Exception {
        until(a.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(id) != null && a.findViewById(id).isShown();
            }
        });
    }

    /** Logs the account in, at the app's start or after the last one logged out; returns MainActivity. */
    static Activity logInAs(String user, boolean appStart) throws Exception {
        Activity login;
        if (appStart) {
            login = AppStart.launch();
        } else {
            // The stored password is cleared, and the login screen is then built directly with
            // CLOSE_ACTIVITY false rather than through the app start.
            new PreferenceStorage(RuntimeEnvironment.getApplication()).setPassword(null);
            login = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    LoginActivity.class).putExtra(LoginActivity.CLOSE_ACTIVITY, false)).setup().get();
            // As the log-out does, the last account's main screen goes away.
            mainScreen.pause().stop().destroy();
            // Three seconds of looper time let the destroyed screen's posted work run out before
            // the next login begins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // Every test registers its users with "secret1", which this relies on.
        AccountTest.logIn(login, user, "secret1");
        // The controller is kept so the next logInAs can pause, stop and destroy this main screen.
        mainScreen = open(login);
        return mainScreen.get();
    }

    /** Waits for the screen the activity starts next and creates it; the controller can pause and resume it. */
    static ActivityController<? extends Activity> open(final ContextWrapper from) throws Exception {
        // A one-element array, because the anonymous Callable can only capture effectively final
        // locals.
        final Intent[] started = new Intent[1];
        until("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns. Each open therefore takes
                // the oldest unconsumed start, so a start left unread by an earlier step would be
                // returned first.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // The started intent is passed through so extras such as macAddress reach the new screen.
        // setup runs it through create, start and resume. asSubclass throws if the component is
        // not an Activity.
        return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
                .asSubclass(Activity.class), started[0]).setup();
    }

    /**
     * Drops the controller, so a screen opened this way cannot later be paused or destroyed by the
     * test.
     */
    static Activity next(ContextWrapper from) throws Exception {
        return open(from).get();
    }

    /** The row of the list that shows this text in the view with this id, or null. */
    static View findRow(ListView list, int id, String text) {
        // Only rows currently laid out as children are searched, not every adapter item. The match
        // is a substring test and the first hit wins, so "Hall" would also match a row reading
        // "Hallway".
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView && t.isShown() && ((TextView) t).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the row of the list that shows this text in the view with this id. */
    static View row(final ListView list, final int id, final String text) throws Exception {
        until("a row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findRow(list, id, text) != null;
            }
        });
        // Searches again after the wait and returns whichever matching row is laid out at that
        // moment.
        return findRow(list, id, text);
    }

    /** A finger sliding the row to the left, as on the device list to reveal its buttons. */
    static void swipeLeft(ListView list, View row) {
        // The gesture starts at 60% of the list width on the row's vertical centre. Ten moves each
        // step left by x/11, 10 ms apart. For a width of 1000, x is 600, the moves run 545.5 …
        // 54.5, and the finger lifts at 54.5 after 120 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 11, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x / 11, y, 0));
        // Half a second of looper time lets the row's slide settle before its buttons are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger pulling the view down and letting go, as to refresh a list. */
    static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        // The gesture goes down at (50, 5), then makes twenty moves of 50 px, 10 ms apart. It
        // lifts at y = 1005 after 250 ms, a 1000 px pull in all.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 5 + i * 50, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 50, 1005, 0));
    }

    static Dialog dialog() {
        // Returns the most recently shown dialog, which may be one from an earlier step if no new
        // dialog has appeared.
        return ShadowDialog.getLatestDialog();
    }

    /** The device's row on the device list (MainActivity, devices tab). */
    static View deviceRow(Activity main, String name) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The first wait only proves the row exists. After the idle it is looked up again, because
        // the redraw may have replaced the view found first.
        row(list, R.id.ac_name_tv, name);
        // The list is redrawn as the device states come in; wait for it to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return row(list, R.id.ac_name_tv, name);
    }

    /**
     * Taps the button on the device list; an account without a linked phone is asked to link one first:
     * LinkPhoneActivity with the code the cloud sent. Returns the screen that follows.
     */
    static Activity tapNeedingPhone(Activity main, View button) throws Exception {
        button.performClick();
        // Idling lets the click post either the link-phone dialog or the start of the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        // A phone already linked in preferences skips the dialog, so later taps in the same test
        // go straight to the next screen.
        if (!TextUtils.isEmpty(new PreferenceStorage(main).getLinkedPhone())) {
            return next(main);
        }
        dialog().findViewById(R.id.confirm_link_rel).performClick();
        Activity link = next(main);
        assertTrue(link instanceof LinkPhoneActivity);
        // %04d pads the counter, so the third call types "13900000003".
        final String phone = "1390000" + String.format("%04d", ++phones);
        type(link, R.id.user_et, phone);
        link.findViewById(R.id.get_verification_code_tv).performClick();
        // The code exists only once the cloud has handled the request sent by tapping
        // get_verification_code_tv.
        until("the SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.smsCode(phone) != null;
            }
        });
        type(link, R.id.verification_code_et, cloud.smsCode(phone));
        type(link, R.id.pass_et, "secret1");
        link.findViewById(R.id.link_bt).performClick();
        // After linking, the screen the tapped button leads to is started from the link screen,
        // not from main.
        return next(link);
    }

    /** The message centre from the My tab. */
    static ActivityController<? extends Activity> centre(Activity main) throws Exception {
        main.findViewById(R.id.tab_my_tv).performClick();
        main.findViewById(R.id.message_center_rel).performClick();
        // Opened through a controller, so callers can read the message centre or keep it.
        return open(main);
    }

    /** Opens a category's list (1 share, 2 advert, 3 system) from the message centre. */
    static Activity openCategory(Activity centre, int type) throws Exception {
        ListView list = (ListView) centre.findViewById(R.id.news_center_list);
        // The category number serves as the adapter position and as the id. Subtracting the first
        // visible position turns it into a child index: share (1) with nothing scrolled is child
        // 1.
        list.performItemClick(list.getChildAt(type - list.getFirstVisiblePosition()), type, type);
        return next(centre);
    }

    static Activity shareMessages(Activity main) throws Exception {
        return openCategory(centre(main).get(), 1);
    }

    /** Shares the owner's device from its device-list row with the other account, as job 1 does. */
    static void share(Activity main, String device, String mac, String friend) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The row is found, and the list settled, before the swipe, which needs the row's final
        // top and height.
        View row = deviceRow(main, device);
        swipeLeft(list, row);
        Activity shares = tapNeedingPhone(main, row.findViewById(R.id.common_share_rel));
        assertTrue(shares instanceof DeviceCommonShareActivity);
        // The share screen must have been started for this device's MAC, not just for any device.
        assertEquals(mac, shares.getIntent().getStringExtra("macAddress"));
        // The add button is tapped only once it is visible.
        untilShown(shares, R.id.add_common_share_bt);
        shares.findViewById(R.id.add_common_share_bt).performClick();
        Activity to = next(shares);
        assertTrue(to instanceof CommonShareToOtherActivity);
        type(to, R.id.edit_et, friend);
        to.findViewById(R.id.submit_bt).performClick();
        // Finishing of the form is the sign the cloud accepted the share; a refused account leaves
        // it open, as the last test checks.
        waitUntilFinishing(to);
    }

    /** Taps agree or refuse on the share message that names the device or account. */
    static void answer(Activity messages, String about, int button) throws Exception {
        // Matches any row whose content text contains `about`, the device name or an account, and
        // taps the button with that id in it.
        row((ListView) messages.findViewById(R.id.news_common_share_list), R.id.share_content_tv, about)
                .findViewById(button).performClick();
    }

    /** Waits for a share message to show the answer (had_agree or had_disagree). */
    static void untilAnswered(Activity messages, int answer) throws Exception {
        // The answer string is resolved from resources, so the row must show exactly what the app
        // displays after agreeing or refusing.
        row((ListView) messages.findViewById(R.id.news_common_share_list), R.id.had_agree_refuse_tv,
                messages.getString(answer));
    }

    /** Pulls the empty device list of an account without own devices down and waits for the refresh to end. */
    static void refreshDevices(Activity main) throws Exception {
        // The devices tab is selected first so the empty layout receives the pull.
        main.findViewById(R.id.tab_devices_tv).performClick();
        final ViewGroup empty = (ViewGroup) main.findViewById(R.id.no_device_linout);
        pullDown(empty);
        // Right after the pull, the first child's top padding is 0. The refresh counts as over
        // once that padding turns negative again.
        assertEquals(0, empty.getChildAt(0).getPaddingTop());
        until("the refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getChildAt(0).getPaddingTop() < 0;
            }
        });
    }

    /** Asks the owner for a share from the device list's apply button, as job 3 does. */
    static void askForShare(Activity main, String owner) throws Exception {
        // Here the phone check sits on the apply button, which is on the device list itself rather
        // than in a swiped row.
        Activity apply = tapNeedingPhone(main, main.findViewById(R.id.apply_common_share_bt));
        assertTrue(apply instanceof ApplyCommonShareFromOtherActivity);
        type(apply, R.id.edit_et, owner);
        apply.findViewById(R.id.submit_bt).performClick();
        waitUntilFinishing(apply);
    }

    @Test
    public void shareMyDeviceWithAnotherAccount() throws Exception {
        cloud.addUser("owner1@example.com", "secret1");
        cloud.addUser("friend1@example.com", "secret1");
        cloud.addDevice("owner1@example.com", "C89346A00001", "E1", "Hall", "Beijing");
        cloud.addDevice("owner1@example.com", "C89346A00002", "E1", "Bedroom", "Beijing");
        Activity main = logInAs("owner1@example.com", true);
        // Waiting for Hall first ensures the list has loaded before Bedroom's row is swiped.
        deviceRow(main, "Hall");
        // The second row, shared by an account that has no linked phone yet.
        share(main, "Bedroom", "C89346A00002", "friend1@example.com");

        main = logInAs("friend1@example.com", false);
        Activity messages = shareMessages(main);
        answer(messages, "Bedroom", R.id.agree_tv);
        untilAnswered(messages, R.string.had_agree);
        refreshDevices(main);
        // The shared device shows who shared it, ending with the owner's account.
        TextView from = (TextView) deviceRow(main, "Bedroom").findViewById(R.id.from_share_tv);
        assertTrue(from.isShown());
        assertTrue(from.getText().toString().endsWith("owner1@example.com"));

        main = logInAs("owner1@example.com", false);
        // Only the shared device carries the share mark on the owner's list; Hall, never shared,
        // must not.
        assertTrue(deviceRow(main, "Bedroom").findViewById(R.id.common_share_iv).isShown());
        assertFalse(deviceRow(main, "Hall").findViewById(R.id.common_share_iv).isShown());
    }

    @Test
    public void refuseADeviceSharedToMe() throws Exception {
        cloud.addUser("owner2@example.com", "secret1");
        cloud.addUser("friend2@example.com", "secret1");
        cloud.addDevice("owner2@example.com", "C89346A00003", "E1", "Study", "Beijing");
        share(logInAs("owner2@example.com", true), "Study", "C89346A00003", "friend2@example.com");

        Activity main = logInAs("friend2@example.com", false);
        Activity messages = shareMessages(main);
        answer(messages, "Study", R.id.refuse_tv);
        untilAnswered(messages, R.string.had_disagree);
        // After a refusal the pull still ends with no devices, in the list and in DeviceHolder
        // alike.
        refreshDevices(main);
        assertTrue(main.findViewById(R.id.no_device_linout).isShown());
        assertTrue(DeviceHolder.getInstance().getDeviceList().isEmpty());

        messages = shareMessages(logInAs("owner2@example.com", false));
        // The owner receives a message saying the friend refused.
        row((ListView) messages.findViewById(R.id.news_common_share_list), R.id.share_content_tv,
                "friend2@example.com refused");
    }

    @Test
    public void askAnotherAccountToShareWithMe() throws Exception {
        cloud.addUser("owner3@example.com", "secret1");
        cloud.addUser("asker3@example.com", "secret1");
        cloud.addDevice("owner3@example.com", "C89346A00004", "E1", "Hall", "Beijing");
        cloud.addDevice("owner3@example.com", "C89346A00005", "E1", "Kitchen", "Beijing");
        askForShare(logInAs("asker3@example.com", true), "owner3@example.com");

        Activity messages = shareMessages(logInAs("owner3@example.com", false));
        // Agreeing to a request opens the chooser for which of the owner's devices to share.
        answer(messages, "asker3@example.com", R.id.agree_tv);
        Activity choose = next(messages);
        assertTrue(choose instanceof ChooseCanCommonShareDeviceActivity);
        ListView list = (ListView) choose.findViewById(R.id.can_common_share_device);
        View hall = row(list, R.id.ac_name_tv, "Hall");
        View kitchen = row(list, R.id.ac_name_tv, "Kitchen");
        // Only Kitchen is checked; Hall is left unchecked.
        kitchen.findViewById(R.id.share_cb).performClick();
        // A scrolled list binds the Hall row's view again, now for the checked Kitchen row.
        list.getAdapter().getView(list.getPositionForView(kitchen), hall, list);
        // The top-right button submits the choice, and the chooser finishing marks success.
        choose.findViewById(R.id.top_right_tv).performClick();
        waitUntilFinishing(choose);

        Activity main = logInAs("asker3@example.com", false);
        assertTrue(deviceRow(main, "Kitchen").findViewById(R.id.from_share_tv).isShown());
        // Exactly one device arrives. This shows the rebinding above neither checked Hall nor lost
        // Kitchen.
        assertEquals(1, DeviceHolder.getInstance().getDeviceList().size());
    }

    @Test
    public void revokeAShare() throws Exception {
        cloud.addUser("owner4@example.com", "secret1");
        cloud.addUser("friend4@example.com", "secret1");
        cloud.addDevice("owner4@example.com", "C89346A00006", "E1", "Office", "Beijing");
        share(logInAs("owner4@example.com", true), "Office", "C89346A00006", "friend4@example.com");
        Activity messages = shareMessages(logInAs("friend4@example.com", false));
        answer(messages, "Office", R.id.agree_tv);
        untilAnswered(messages, R.string.had_agree);

        Activity main = logInAs("owner4@example.com", false);
        View row = deviceRow(main, "Office");
        swipeLeft((ListView) main.findViewById(R.id.list), row);
        Activity shares = tapNeedingPhone(main, row.findViewById(R.id.common_share_rel));
        // The friend's row on the device's share list carries the cancel button, which asks for
        // confirmation in a dialog.
        row((ListView) shares.findViewById(R.id.device_common_share_list), R.id.user_name_tv, "friend4@example.com")
                .findViewById(R.id.cancel_tv).performClick();
        dialog().findViewById(R.id.confirm_rel).performClick();
        // The empty-shares layout appears once the last share is gone.
        untilShown(shares, R.id.no_common_share_linout);

        main = logInAs("friend4@example.com", false);
        // After the revoke, the friend's device list comes up empty.
        untilShown(main, R.id.no_device_linout);
        assertTrue(DeviceHolder.getInstance().getDeviceList().isEmpty());
    }

    @Test
    public void ownerRefusesARequest() throws Exception {
        cloud.addUser("owner5@example.com", "secret1");
        cloud.addUser("asker5@example.com", "secret1");
        cloud.addDevice("owner5@example.com", "C89346A00007", "E1", "Hall", "Beijing");
        askForShare(logInAs("asker5@example.com", true), "owner5@example.com");
        Activity messages = shareMessages(logInAs("owner5@example.com", false));
        answer(messages, "asker5@example.com", R.id.refuse_tv);
        untilAnswered(messages, R.string.had_disagree);

        Activity main = logInAs("asker5@example.com", false);
        messages = shareMessages(main);
        row((ListView) messages.findViewById(R.id.news_common_share_list), R.id.share_content_tv,
                "owner5@example.com refused");
        // A refused request leaves the asker with no devices.
        assertTrue(DeviceHolder.getInstance().getDeviceList().isEmpty());
    }

    @Test
    public void anUnknownAccountIsRefusedByTheCloud() throws Exception {
        cloud.addUser("owner6@example.com", "secret1");
        cloud.addDevice("owner6@example.com", "C89346A00008", "E1", "Hall", "Beijing");
        Activity main = logInAs("owner6@example.com", true);
        View row = deviceRow(main, "Hall");
        swipeLeft((ListView) main.findViewById(R.id.list), row);
        // The first tap links a phone, so the later tap on the apply button goes straight to its
        // screen.
        Activity shares = tapNeedingPhone(main, row.findViewById(R.id.common_share_rel));
        untilShown(shares, R.id.add_common_share_bt);
        shares.findViewById(R.id.add_common_share_bt).performClick();
        Activity to = next(shares);
        type(to, R.id.edit_et, "nobody@example.com");
        to.findViewById(R.id.submit_bt).performClick();
        waitForToast("no such account");
        // A rejected share keeps the form open with the toast, unlike the finishing that share()
        // waits for.
        assertFalse(to.isFinishing());

        Activity apply = tapNeedingPhone(main, main.findViewById(R.id.apply_common_share_bt));
        // Asking the logged-in account itself is expected to get the same toast and leave the form
        // open.
        type(apply, R.id.edit_et, "owner6@example.com");
        apply.findViewById(R.id.submit_bt).performClick();
        waitForToast("no such account");
        assertFalse(apply.isFinishing());
    }
}
