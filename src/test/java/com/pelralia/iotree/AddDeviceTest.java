/*
 * Drives the add-device flow end to end under Robolectric, against the cloud object, activity
 * controllers and waitUntil inherited from AppTestBase. Each test logs a fresh account in, opens
 * the guide from the main screen, walks the nine- or five-key guide pages to the add screen, types
 * a Wi-Fi password and lets the search run. The tests share the application's Wi-Fi and location
 * services, the DeviceHolder singleton and the preference storage. logIn must come first.
 * openGuide stops the main screen, so backTo has to run after the add screens close and before the
 * main list is checked. advance moves the main looper's clock one second at a time, with short
 * real pauses so the network threads can answer.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.activity.AddDeviceActivity;
import com.pelralia.iotree.activity.ConfigurationErrorActivity;
import com.pelralia.iotree.activity.FiveKeyboardGuideActivity;
import com.pelralia.iotree.activity.NineKeyboardGuideActivity;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.service.SynchUpService;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.widget.BGAProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddDeviceTest extends AppTestBase {

    @Test
    public void guideLeadsToTheNineAndFiveKeyAddScreens() throws Exception {
        // The guide's pager holds two pages, and the dot indicators follow whichever page is
        // current.
        Activity before = openGuide(logIn("guide@example.com"));
        ViewPager pager = (ViewPager) before.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 0 is selected at first, so the left dot is blue and the right one gray; after
        // setCurrentItem(1) the colours swap.
        assertDots(before, R.drawable.blue_oval, R.drawable.gray_oval);
        before.findViewById(R.id.nine_first_next_bt).performClick();
        Activity nine = AccountTest.next(before);
        assertTrue(nine instanceof NineKeyboardGuideActivity);
        nine.findViewById(R.id.nine_second_next_bt).performClick();
        // The nine-key route hands the add screen the searchType extra "C3", and the five-key
        // route below hands it "C6".
        assertEquals("C3", AccountTest.next(nine).getIntent().getStringExtra("searchType"));

        pager.setCurrentItem(1);
        assertDots(before, R.drawable.gray_oval, R.drawable.blue_oval);
        before.findViewById(R.id.five_first_next_bt).performClick();
        Activity five = AccountTest.next(before);
        assertTrue(five instanceof FiveKeyboardGuideActivity);
        five.findViewById(R.id.five_second_next_bt).performClick();
        Activity add = AccountTest.next(five);
        assertTrue(add instanceof AddDeviceActivity);
        assertEquals("C6", add.getIntent().getStringExtra("searchType"));
    }

    @Test
    public void twoProvisionedDevicesAreAddedLockedListedBoundAndKeptAfterANewLogIn() throws Exception {
        // The cloud expects each MAC to be provisioned with that type, network name and password;
        // the second device is only provisioned after the phone has switched networks.
        cloud.waitForProvisioning("C89346A0D001", "C3", "HomeWifi", "wifi-pass1");
        cloud.waitForProvisioning("C89346A0D004", "C6", "StudyWifi", "wifi-pass4");
        // The add screen reads the connected network's name and shows it in ssid_tv.
        connectWifi("HomeWifi");
        // This longitude is checked later on the stored device and again in the cloud's list.
        locatePhone(30.2741, 120.1551);
        Activity main = logIn("add@example.com");
        Activity before = openGuide(main);
        before.findViewById(R.id.nine_first_next_bt).performClick();
        Activity guide = AccountTest.next(before);
        guide.findViewById(R.id.nine_second_next_bt).performClick();
        Activity add = AccountTest.next(guide);
        assertEquals("HomeWifi", ((TextView) add.findViewById(R.id.ssid_tv)).getText().toString());

        search(add, "wifi-pass1");
        // One simulated second after confirm, the outer progress bar has moved past 0.
        assertTrue(((BGAProgressBar) add.findViewById(R.id.out_cicle_progress_bar)).getProgress() > 0);
        awaitClosed(add);
        backTo(main);
        // The toast puts the number of new devices, here 1, between two string resources.
        assertEquals(add.getString(R.string.have_searched) + 1 + add.getString(R.string.number_of_new_devices),
                ShadowToast.getTextOfLatestToast());
        // Both guide screens finish together with the add screen.
        assertTrue(before.isFinishing() && guide.isFinishing());
        Device device = DeviceHolder.getInstance().getDevice("C89346A0D001");
        assertEquals(add.getString(R.string.device_default_name), device.getDeviceName());
        assertEquals("120.1551", device.getLongitude());
        // A newly added device is stored with lock status 1.
        assertEquals(1, device.getLockStatus());
        ListView list = (ListView) main.findViewById(R.id.list);
        assertTrue(list.isShown());
        // getItemAtPosition counts header rows, so the first device row sits at
        // getHeaderViewsCount().
        assertEquals(device, list.getItemAtPosition(list.getHeaderViewsCount()));

        // The second device goes through the five-key route (page 1) on a different network, while
        // the first one stays listed.
        connectWifi("StudyWifi");
        before = openGuide(main);
        ((ViewPager) before.findViewById(R.id.view_pager)).setCurrentItem(1);
        before.findViewById(R.id.five_first_next_bt).performClick();
        guide = AccountTest.next(before);
        guide.findViewById(R.id.five_second_next_bt).performClick();
        add = AccountTest.next(guide);
        search(add, "wifi-pass4");
        awaitClosed(add);
        backTo(main);
        awaitListed(main, "C89346A0D001", "C89346A0D004");

        // The cloud's raw JSON reply is matched as plain text, so the key and value must appear
        // exactly in this form.
        awaitCloudList("\"macAddress\":\"C89346A0D001\"");
        awaitCloudList("\"macAddress\":\"C89346A0D004\"");
        assertTrue(cloudList().contains("\"longitude\":\"120.1551\""));

        // Logging out through the "my" tab and its confirm dialog, then logging in again, shows
        // that the list is rebuilt from the cloud.
        main.findViewById(R.id.tab_my_tv).performClick();
        main.findViewById(R.id.logout_rel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_logout_rel).performClick();
        Activity login = AccountTest.loginForm(main);
        AccountTest.logIn(login, "add@example.com", "secret1");
        awaitListed(AccountTest.next(login), "C89346A0D001", "C89346A0D004");
    }

    @Test
    public void wrongWifiPasswordEndsOnTheErrorScreenAndTriesAgain() throws Exception {
        // The cloud only accepts "right-pass", so a search with "wrong-pass" never produces a
        // device.
        cloud.waitForProvisioning("C89346A0D002", "C6", "OfficeWifi", "right-pass");
        connectWifi("OfficeWifi");
        Activity add = openAddScreen(logIn("wrong-wifi@example.com"));
        search(add, "wrong-pass");
        // After 60 simulated seconds with no report, the add screen has started the error screen,
        // stored no device and reset its progress to 0.
        advance(60);
        Activity error = AccountTest.next(add);
        assertTrue(error instanceof ConfigurationErrorActivity);
        assertNull(DeviceHolder.getInstance().getDevice("C89346A0D002"));
        assertEquals(0, ((BGAProgressBar) add.findViewById(R.id.out_cicle_progress_bar)).getProgress());

        // Try again closes the error screen with RESULT_OK, and the add screen's button reads
        // confirm again, so a second search can start.
        error.findViewById(R.id.try_again_bt).performClick();
        assertTrue(error.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
        Button confirm = (Button) add.findViewById(R.id.confirm_bt);
        assertEquals(add.getString(R.string.confirm), confirm.getText().toString());
        search(add, "right-pass");
        assertEquals(add.getString(R.string.is_searching_now), confirm.getText().toString());
    }

    @Test
    public void deviceBoundToAnotherAccountIsRefusedWhenUploaded() throws Exception {
        // The MAC already belongs to another account, yet provisioning still succeeds. The add
        // screen closes, and only the later upload is refused.
        cloud.addUser("owner@example.com", "secret1");
        cloud.addDevice("owner@example.com", "C89346A0D003", "C3", "Owner's room", "");
        cloud.waitForProvisioning("C89346A0D003", "C3", "FlatWifi", "flat-pass");
        connectWifi("FlatWifi");
        Activity main = logIn("other@example.com");
        Activity add = openAddScreen(main);
        search(add, "flat-pass");
        awaitClosed(add);
        // The extra 30 seconds give the upload service time to send the device and receive the
        // refusal.
        advance(30);
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("the device is bound to another account");
            }
        });
        assertFalse(cloudList().contains("C89346A0D003"));
    }

    @Test
    public void aSearchCancelledAtOnceStartsNoLocalSearch() throws Exception {
        connectWifi("CancelWifi");
        Activity add = openAddScreen(logIn("cancel@example.com"));
        search(add, "cancel-pass");
        // A second tap on confirm_bt right after starting cancels the search. Four seconds passes
        // the 3-second point at which a search would begin, and the enter-search flag is still
        // false.
        add.findViewById(R.id.confirm_bt).performClick();
        advance(4);
        assertFalse(new PreferenceStorage(add).getEnterSearchState());
    }

    @Test
    public void closedAddScreensLeaveTheApplicationsLists() throws Exception {
        Activity main = logIn("closed@example.com");
        Activity before = openGuide(main);
        before.findViewById(R.id.nine_first_next_bt).performClick();
        NineKeyboardGuideActivity nine = (NineKeyboardGuideActivity) AccountTest.next(before);
        // goBack is called with a null view, then the lifecycle is run to destroy so that each
        // screen's teardown runs.
        nine.goBack(null);
        controllers.get(nine).pause().stop().destroy();
        before.findViewById(R.id.five_first_next_bt).performClick();
        FiveKeyboardGuideActivity five = (FiveKeyboardGuideActivity) AccountTest.next(before);
        five.goBack(null);
        controllers.get(five).pause().stop().destroy();
        before.onBackPressed();
        controllers.get(before).pause().stop().destroy();
        // Both lists are private fields of the application singleton and are read by reflection; a
        // destroyed screen still held in either of them fails the test, which names the list.
        for (String list : new String[]{"aliveActivity", "commonActivity"}) {
            Field field = PuremateApplication.class.getDeclaredField(list);
            field.setAccessible(true);
            List<?> live = (List<?>) field.get(PuremateApplication.getInstance());
            assertFalse(list, live.contains(nine) || live.contains(five) || live.contains(before));
        }
    }

    /** Logs a new account in and starts the upload service as the system would. */
    private static Activity logIn(String user) throws Exception {
        // Every account is created with the same password.
        cloud.addUser(user, "secret1");
        Activity login = AppStart.launch();
        AccountTest.logIn(login, user, "secret1");
        Activity main = AccountTest.next(login);
        Intent started;
        // Robolectric only records started services. This loop drains that queue and creates and
        // runs only the SynchUpService intent; any other intent is dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SynchUpService.class.getName().equals(started.getAction())) {
                // The service is started with flags 0 and startId 1.
                Robolectric.buildService(SynchUpService.class, started).create().startCommand(0, 1);
            }
        }
        return main;
    }

    /** As on a phone, the main screen stops under the add screens (see backTo). */
    private static Activity openGuide(Activity main) throws Exception {
        main.findViewById(R.id.add_device_bt).performClick();
        Activity before = AccountTest.next(main);
        // The main screen is paused and stopped, the way a phone stops it once the guide covers
        // it.
        controllers.get(main).pause().stop();
        return before;
    }

    /** The main screen comes back once the add screens have closed. */
    private static void backTo(Activity main) {
        // The stopped activity is brought back in Android's order: restart, resume, postResume,
        // then visible.
        controllers.get(main).restart().resume().postResume().visible();
    }

    /**
     * This always takes the nine-key route, so the add screen receives searchType "C3".
     */
    private static Activity openAddScreen(Activity main) throws Exception {
        Activity before = openGuide(main);
        before.findViewById(R.id.nine_first_next_bt).performClick();
        Activity guide = AccountTest.next(before);
        guide.findViewById(R.id.nine_second_next_bt).performClick();
        return AccountTest.next(guide);
    }

    private static void assertDots(Activity before, int left, int right) {
        // getCreatedFromResId gives the drawable resource each dot's background was inflated from.
        assertEquals(left, shadowOf(before.findViewById(R.id.left_iv).getBackground()).getCreatedFromResId());
        assertEquals(right, shadowOf(before.findViewById(R.id.right_iv).getBackground()).getCreatedFromResId());
    }

    private static void search(Activity add, String wifiPassword) {
        ((EditText) add.findViewById(R.id.pass_et)).setText(wifiPassword);
        add.findViewById(R.id.confirm_bt).performClick();
        // One simulated second runs the work that the tap posted.
        advance(1);
    }

    /**
     * The purifier joins a few seconds of real time after it hears its Wi-Fi (the stand-in's clock), once the app
     * searches (3 s on Robolectric's clock): the clock stands still until the device is reported, then runs on
     * until the add screen closes.
     */
    private static void awaitClosed(final Activity add) throws Exception {
        // The first 3 seconds cover the app's delay before the search starts.
        advance(3);
        waitUntil("the device to be reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The confirm button switches to the is_config_now text once the device has been
                // reported.
                return ((Button) add.findViewById(R.id.confirm_bt)).getText().toString()
                        .equals(add.getString(R.string.is_config_now));
            }
        });
        waitUntil("the add screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the clock one more second; without it, the add screen's timers
                // would never run and it would never finish.
                advance(1);
                return add.isFinishing();
            }
        });
    }

    /** Waits until the main screen's device list shows the devices (after a log-in, once the cloud's list is in). */
    private static void awaitListed(Activity main, final String... macs) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitUntil("the devices listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> listed = new ArrayList<String>();
                // Header and footer rows are skipped so that every item read is a Device.
                for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
                    listed.add(((Device) list.getItemAtPosition(i)).getMac());
                }
                // containsAll lets other devices appear in the list as well.
                return listed.containsAll(Arrays.asList(macs));
            }
        });
    }

    private static void awaitCloudList(final String part) throws Exception {
        waitUntil("the cloud's device list", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The clock moves on each poll so that the upload service can run between requests
                // to the cloud.
                advance(1);
                return cloudList().contains(part);
            }
        });
    }

    /** The account's devices as the cloud lists them (/api/device/list with the app's token). */
    private static String cloudList() throws Exception {
        String token = new PreferenceStorage(RuntimeEnvironment.getApplication()).getToken();
        // The token is the one the app stored in its preferences at log-in and is sent as a query
        // parameter.
        InputStream in = new URL(cloud.baseUrl() + "/api/device/list?token=" + token).openStream();
        try {
            // With the \A delimiter, the Scanner returns the whole body as one token; an empty
            // body makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static void connectWifi(String ssid) {
        // WifiInfo has no public constructor, so the shadow creates one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    private static void locatePhone(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given this fix as its last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Moves Robolectric's clock a second at a time, giving the network threads time to answer. */
    private static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // idleFor runs every main-looper task that falls due within that second. The 50 ms
            // real sleep lets other threads catch up, so advance(60) takes about 3 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked failure, and the thread's interrupt flag is
                // not restored.
                throw new IllegalStateException(e);
            }
        }
    }
}
