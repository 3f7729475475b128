/*
 * Starts the app from its launch screen under Robolectric and checks, against the test `cloud`,
 * phone linking by SMS code, the profile editor, the My tab (daily sign-in, the push switch, the
 * rows that open screens), About's update download and hand-off to the installer, and the online
 * mall's page and file chooser. Screens are reached by clicking a view, taking the intent it
 * started (`click`, `waitStarted`) and building that intent's activity (`create`). Results between
 * screens are passed by hand with receiveResult. The app's network replies come asynchronously, so
 * state is polled with `waitUntil`, mostly through PreferenceStorage, which the app and the test
 * share. `newUser` gives each test its own account.
 */
package com.pelralia.iotree;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.pelralia.iotree.activity.AboutActivity;
import com.pelralia.iotree.activity.ChangePasswordActivity;
import com.pelralia.iotree.activity.CommonProblemActivity;
import com.pelralia.iotree.activity.InstructionBookActivity;
import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.activity.NewsCenterActivity;
import com.pelralia.iotree.activity.OnlineMallActivity;
import com.pelralia.iotree.activity.PersonalInfoActivity;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.storage.PreferenceStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone linking, the profile, the My tab, About and the online mall, from the app's start. */
public class ProfileTest extends AppTestBase {

    // ----- 1 to 3: the linked phone -----

    @Test
    public void linkPhoneWithSmsCode() throws Exception {
        cloud.addUser("link@example.com", "secret1");
        Activity personal = personalInfo(logIn("link@example.com", "secret1"));
        // The linking helper fills the code from a delivered SMS, so the automatic code fill is
        // covered here too.
        linkPhone(personal, "13800000011", "secret1");
        assertEquals("13800000011", ps().getLinkedPhone());
        personal.findViewById(R.id.link_phone_rel).performClick();
        assertFalse("linked, and only QQ or WeChat accounts change it", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeLinkedPhoneInTwoSteps() throws Exception {
        // Logging in through QQ makes the change and unlink options available on the phone row.
        Activity personal = personalInfo(qqLogIn());
        linkPhone(personal, "13800000021", "secret2");
        personal.findViewById(R.id.link_phone_rel).performClick();
        // The change option starts step one, which takes the current phone and the account
        // password.
        Intent first = click(ShadowDialog.getLatestDialog().findViewById(R.id.change_link_rel), personal);
        Activity one = create(first);
        type(one, R.id.user_et, "13800000021");
        type(one, R.id.pass_et, "secret2");
        // Step one's next button starts step two, which links the new phone with an SMS code.
        Intent second = click(one.findViewById(R.id.next_bt), one);
        Activity two = create(second);
        type(two, R.id.verification_code_et, requestCode(two, "13800000022"));
        type(two, R.id.pass_et, "secret2");
        two.findViewById(R.id.link_bt).performClick();
        waitFinished(two);
        // Robolectric does not deliver step two's result to step one, so its result code and
        // intent are handed over here; step one is expected to finish on them.
        shadowOf(one).receiveResult(second, shadowOf(two).getResultCode(), shadowOf(two).getResultIntent());
        assertTrue(one.isFinishing());
        assertEquals("13800000022", ps().getLinkedPhone());
    }

    @Test
    public void unlinkPhone() throws Exception {
        Activity personal = personalInfo(qqLogIn());
        linkPhone(personal, "13800000031", "secret3");
        personal.findViewById(R.id.link_phone_rel).performClick();
        Intent unlink = click(ShadowDialog.getLatestDialog().findViewById(R.id.delete_link_rel), personal);
        Activity delete = create(unlink);
        // The unlink screen needs a code sent to the linked phone itself.
        type(delete, R.id.verification_code_et, requestCode(delete, "13800000031"));
        delete.findViewById(R.id.delete_link_bt).performClick();
        waitFinished(delete);
        assertNull(ps().getLinkedPhone());
        // The profile screen gets a cancelled result; the test expects the row to reflect the
        // unlinked state anyway.
        shadowOf(personal).receiveResult(unlink, Activity.RESULT_CANCELED, null);
        personal.findViewById(R.id.link_phone_rel).performClick();
        // Once unlinked, the phone row offers linking again instead of change or unlink.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_link_rel).isShown());
    }

    // ----- 4: the profile -----

    @Test
    public void profileIsSavedAndShownAfterANewLogIn() throws Exception {
        cloud.addUser("profile@example.com", "secret4");
        Activity personal = personalInfo(logIn("profile@example.com", "secret4"));

        personal.findViewById(R.id.head_picture_rel).performClick();
        // The avatar row opens a popup window, not a dialog, so its take-photo button is found
        // through the latest popup's content view.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take).performClick();
        Intent camera = waitStarted(personal);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs. The test writes the photo itself into the temp directory, under the last
        // path segment of the EXTRA_OUTPUT Uri that the app chose.
        File shot = new File(new FileStorage().getTempDir(),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
        String avatar = ps().getUserImageName();
        File compressed = new File(new FileStorage().getTempDir(), avatar);
        // The shot is 800 x 600, and one halving gives 400 x 300. Only the width is checked, at
        // 400.
        assertEquals("halved towards 200 x 200", 400, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
        assertFalse("the camera's own file is removed", shot.exists());

        personal.findViewById(R.id.sex_rel).performClick();
        ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        personal.findViewById(R.id.birthday_rel).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the birthday reads back as
        // 1990-05-07.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 7);
        picker.findViewById(R.id.confirm_rel).performClick();
        Intent toAddress = click(personal.findViewById(R.id.address_rel), personal);
        Activity address = create(toAddress);
        type(address, R.id.area_et, "GuangdongShenzhen");
        type(address, R.id.details_address_et, "8 Garden Road");
        address.findViewById(R.id.top_right_tv).performClick();
        // The address screen's save result is handed to the profile by hand, as the framework
        // would on return.
        shadowOf(personal).receiveResult(toAddress, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        ((PersonalInfoActivity) personal).goBack(null);
        waitFinished(personal);

        // Clearing the app's preferences and deleting the local avatar forces the next login to
        // take the profile and the picture from the cloud alone.
        app().getSharedPreferences("Puremate", Context.MODE_PRIVATE).edit().clear().commit();
        byte[] uploaded = Files.readAllBytes(compressed.toPath());
        assertTrue(compressed.delete());
        Activity main = logIn("profile@example.com", "secret4");
        assertEquals("GuangdongShenzhen", text(main, R.id.personal_address_tv));
        // The avatar file name kept from before is reused; the download must recreate it with the
        // same bytes as the upload.
        final File downloaded = new File(new FileStorage().getTempDir(), avatar);
        waitUntil("the avatar download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloaded.length() > 0;
            }
        });
        assertArrayEquals(uploaded, Files.readAllBytes(downloaded.toPath()));
        Activity again = personalInfo(main);
        assertEquals(again.getString(R.string.female), text(again, R.id.sex_tv));
        assertEquals("1990-05-07", text(again, R.id.birthday_tv));
        // The profile shows the area and the detailed address joined with no separator.
        assertEquals("GuangdongShenzhen8 Garden Road", text(again, R.id.address_tv));
    }

    /** A user who has not allowed the camera is asked on tapping it: refused, a hint; allowed, the photo is taken and uploaded. */
    @Test
    public void cameraPermissionIsAskedForWhenMissing() throws Exception {
        // Denying the camera before login makes the take-photo button go through the permission
        // request.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        Activity personal = personalInfo(logIn(newUser("ask"), "secret1"));
        answer(askedForCamera(personal), false);
        waitToast(personal.getString(R.string.allow_camera_permission));
        // After a refusal, only the hint is shown; no camera intent may have been started.
        assertNull(shadowOf(personal).getNextStartedActivity());

        answer(askedForCamera(personal), true);
        Intent camera = waitStarted(personal);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        FileOutputStream out = new FileOutputStream(new File(new FileStorage().getTempDir(),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
        // A 300 x 300 photo is written where the camera intent asked.
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload is done once the cloud holds a file under the avatar name that the
                // app stored in preferences.
                return cloud.uploadedFile(ps().getUserImageName()) != null;
            }
        });
    }

    /** Back pressed after an edit: the screen stays until the cloud has saved, then closes. */
    @Test
    public void backKeyWaitsForTheProfileToBeSaved() throws Exception {
        Activity personal = personalInfo(logIn(newUser("back"), "secret1"));
        personal.findViewById(R.id.sex_rel).performClick();
        ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        // Back is sent as a full down and up key pair, as a device delivers it.
        personal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        personal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("not before the reply", personal.isFinishing());
        waitFinished(personal);
        // Sex value 2 is the choice made by child 1 of the popup, saved before the screen closed.
        assertEquals(2, ps().getUserSex());
    }

    /** Tapping the address row before a location fix, then leaving, leaves no location request behind. */
    @Test
    public void leavingTheAddressScreenStopsLocating() throws Exception {
        Activity personal = personalInfo(logIn(newUser("locate"), "secret1"));
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Enabling the GPS provider lets the address screen start location updates when its
        // address row is tapped.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity address = create(click(personal.findViewById(R.id.address_rel), personal));
        address.findViewById(R.id.address_rel).performClick();
        // The address screen is torn down through the controller that `create` kept in
        // `controllers`; afterwards no update listener may remain.
        controllers.get(address).pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    // ----- 5: the My tab -----

    @Test
    public void myTabSignsInOnceADayAndOpensItsScreens() throws Exception {
        cloud.addUser("mytab@example.com", "secret5");
        cloud.addMessage("mytab@example.com", 3, "Filters are on offer this week");
        final Activity main = logIn("mytab@example.com", "secret5");
        // The telephone line shows the account name, which is the e-mail for a form login.
        assertEquals("mytab@example.com", text(main, R.id.personal_telephone_tv));
        waitUntil("the unread dot and the rank", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The seeded system message lights the unread dot, and the rank is known once the
                // sign-in data has loaded.
                return main.findViewById(R.id.info_number_iv).getVisibility() == View.VISIBLE && rank(main) > 0;
            }
        });
        final String points = main.getString(R.string.credits);
        // A new user starts at 0 points; the first sign-in adds 5, shown as "+5" and one day in
        // the dialog.
        assertEquals(points + " 0", text(main, R.id.credits_tv));
        int rankBefore = rank(main);

        main.findViewById(R.id.attendance_bt).performClick();
        waitUntil("the points", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(main, R.id.credits_tv).equals(points + " 5");
            }
        });
        Dialog signed = ShadowDialog.getLatestDialog();
        assertEquals("+5", ((TextView) signed.findViewById(R.id.score_tv)).getText().toString());
        assertEquals(main.getString(R.string.you_have_attendanceed) + 1 + main.getString(R.string.days),
                ((TextView) signed.findViewById(R.id.attendance_days_tv)).getText().toString());
        assertEquals(main.getString(R.string.have_attendance), text(main, R.id.attendance_bt));
        // The rank is a position among all users, so gaining points can only keep it or lower its
        // number.
        assertTrue("rank among all users", rank(main) <= rankBefore);
        main.findViewById(R.id.attendance_bt).performClick();
        // A second sign-in on the same day is refused with a toast.
        waitToast("signed in today already");

        CheckBox push = (CheckBox) main.findViewById(R.id.message_on_off_cb);
        // The switch is turned on first if needed, so the off-then-on sequence below always starts
        // from on.
        if (!push.isChecked()) {
            push.performClick();
            waitUntil("push on", pushState(true));
        }
        push.performClick();
        // Turning push off is checked straight away, with no wait; turning it back on is awaited
        // before checking that push resumed and the alias is the account name.
        assertTrue(JPushInterface.isPushStopped(app()));
        assertFalse(ps().getPushState());
        push.performClick();
        waitUntil("push on", pushState(true));
        assertFalse(JPushInterface.isPushStopped(app()));
        assertEquals("mytab@example.com", app().getSharedPreferences("jpush_stand_in", 0).getString("alias", null));

        int[] rows = {R.id.message_center_rel, R.id.instruction_book_rel, R.id.common_problem_rel,
                R.id.change_password_rel, R.id.about_rel, R.id.online_mall_rel, R.id.personal_head_iv};
        Class<?>[] screens = {NewsCenterActivity.class, InstructionBookActivity.class, CommonProblemActivity.class,
                ChangePasswordActivity.class, AboutActivity.class, OnlineMallActivity.class, PersonalInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each row is paired by index with the screen it must start, so the two arrays have to
            // keep the same order and length.
            assertEquals(screens[i].getName(), click(main.findViewById(rows[i]), main).getComponent().getClassName());
        }
        Activity book = create(new Intent(app(), InstructionBookActivity.class));
        assertEquals(book.getString(R.string.instruction_book_title), text(book, R.id.top_title));
        Activity problems = create(new Intent(app(), CommonProblemActivity.class));
        assertEquals(problems.getString(R.string.common_problem_title), text(problems, R.id.top_title));
    }

    // ----- 6: About -----

    @Test
    public void aboutDownloadsTheNewerVersionForTheInstaller() throws Exception {
        Activity about = about(logIn(newUser("about"), "secret1"));
        assertEquals(about.getString(R.string.now_version) + " V1.0.0", text(about, R.id.now_version_tv));
        Dialog offer = waitDialog(R.id.new_app_version_tv);
        assertTrue(((TextView) offer.findViewById(R.id.new_app_version_tv)).getText().toString().contains("1.0.1"));
        // The app's signature must be set before the download, and the archive info is registered
        // under the APK's path once that path exists.
        PackageInfo archive = signedLikeTheApp();
        offer.findViewById(R.id.confirm_update_app_version_rel).performClick();
        File apk = waitForApk();
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        assertInstallerGetsTheApk(about);
    }

    @Test
    public void aboutSaysNewestAndDropsAnApkNotSignedLikeTheApp() throws Exception {
        Activity main = logIn(newUser("about"), "secret1");
        // With the cloud reporting the app's own version, About must say it is the newest. The
        // finally block restores "1.0.1" because `cloud` outlives this test.
        cloud.appVersion = "1.0.0";
        try {
            final Activity about = about(main);
            waitUntil("the version check", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return text(about, R.id.is_newest_version_tv).equals(about.getString(R.string.newest_version));
                }
            });
        } finally {
            cloud.appVersion = "1.0.1";
        }
        Activity second = about(main);
        // This time no archive info is registered for the APK, so its signature cannot match the
        // app's. The file must be deleted with a load-failed toast, and no ACTION_VIEW may be
        // started.
        waitDialog(R.id.new_app_version_tv).findViewById(R.id.confirm_update_app_version_rel).performClick();
        File apk = waitForApk();
        waitToast(second.getString(R.string.load_failed));
        assertFalse(apk.exists());
        // Every intent the second About screen started is drained, so an installer started at any
        // point would be caught.
        for (Intent i = shadowOf(second).getNextStartedActivity(); i != null; i = shadowOf(second).getNextStartedActivity()) {
            assertFalse("no installer", Intent.ACTION_VIEW.equals(i.getAction()));
        }
    }

    @Test
    public void aForcedUpdateDownloadsWithoutAsking() throws Exception {
        Activity main = logIn(newUser("forced"), "secret1");
        // The APK is named after the clock in milliseconds when its download starts, so the archive
        // is known under each name of the next half minute before About opens.
        PackageInfo archive = signedLikeTheApp();
        File dir = new File(Environment.getExternalStorageDirectory(), "Puremate");
        // t counts milliseconds, so the loop registers 30,000 names, one for each millisecond of
        // the next 30 seconds.
        for (long now = System.currentTimeMillis(), t = now; t < now + 30000; t++) {
            shadowOf(app().getPackageManager()).setPackageArchiveInfo(new File(dir, t + ".apk").getPath(), archive);
        }
        // The flag is reset in finally so that a failure cannot leave later tests forced to
        // update.
        cloud.forceUpdate = true;
        try {
            assertInstallerGetsTheApk(about(main));
        } finally {
            cloud.forceUpdate = false;
        }
        boolean progress = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull("no question", shown.findViewById(R.id.new_app_version_tv));
            // Every shown dialog must lack the update question, and at least one must be a
            // progress dialog.
            progress |= shown instanceof ProgressDialog;
        }
        assertTrue("a progress dialog", progress);
    }

    /** A version the cloud names with letters leaves About open, with nothing offered. */
    @Test
    public void aboutStaysOpenWhenTheVersionIsNotANumber() throws Exception {
        Activity main = logIn(newUser("beta"), "secret1");
        cloud.appVersion = "1.1.0-beta";
        try {
            Activity about = about(main);
            // The dialog showing as About opens is the one held during the version check; it must
            // hide with no newer dialog after it.
            final Dialog hud = ShadowDialog.getLatestDialog();
            waitUntil("the version check", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !hud.isShowing();
                }
            });
            assertFalse(about.isFinishing());
            assertTrue(hud == ShadowDialog.getLatestDialog());
        } finally {
            cloud.appVersion = "1.0.1";
        }
    }

    // ----- 7: the online mall -----

    @Test
    public void onlineMallLoadsThePageAndHandsBackAPickedFile() throws Exception {
        Activity main = logIn(newUser("mall"), "secret1");
        Activity mall = create(click(main.findViewById(R.id.online_mall_rel), main));
        WebView web = (WebView) mall.findViewById(R.id.wv);
        assertEquals("https://www.onlinemall.example", shadowOf(web).getLastLoadedUrl());
        // A one-element array lets the anonymous callback hand its value out of the inner class.
        final Uri[][] answer = new Uri[1][];
        // The file chooser is opened the way the WebView would, with null parameters.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answer[0] = value;
            }
        }, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Intent pick = waitStarted(mall);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image comes back as the result intent's data and must reach the page as a
        // single Uri.
        shadowOf(mall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }

    /** The camera writes the photo where the mall asked and answers with an empty intent: the page gets the photo. */
    @Test
    public void onlineMallHandsBackTheCamerasPhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the mall a camera app to start.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity main = logIn(newUser("shot"), "secret1");
        Activity mall = create(click(main.findViewById(R.id.online_mall_rel), main));
        Object[] answer = chooseFile(mall, R.id.btn_take);
        Intent shot = waitStarted(mall);
        assertTrue(shot.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera answers with an empty intent, so the page must get the file the mall named in
        // EXTRA_OUTPUT, a single file: Uri.
        shadowOf(mall).receiveResult(shot, Activity.RESULT_OK, new Intent());
        assertEquals(1, ((Uri[]) answer[0]).length);
        assertEquals("file", ((Uri[]) answer[0])[0].getScheme());
    }

    /** On a phone without a camera app, taking a photo answers the page with nothing instead of crashing. */
    @Test
    public void onlineMallWithoutACameraAnswersNothing() throws Exception {
        Activity main = logIn(newUser("nocam"), "secret1");
        Activity mall = create(click(main.findViewById(R.id.online_mall_rel), main));
        // With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
        // for an intent that nothing resolves; no camera is registered here.
        shadowOf(app()).checkActivities(true);
        try {
            Object[] answer = chooseFile(mall, R.id.btn_take);
            // The callback must have run, with null, and the mall must still be open.
            assertEquals("answered", answer[1]);
            assertNull(answer[0]);
            assertFalse(mall.isFinishing());
        } finally {
            shadowOf(app()).checkActivities(false);
        }
    }

    // ----- error paths -----

    @Test
    public void linkPhoneChecksEachFieldAndShowsAWrongCode() throws Exception {
        Activity personal = personalInfo(logIn(newUser("fields"), "secret1"));
        personal.findViewById(R.id.link_phone_rel).performClick();
        Activity link = create(click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_link_rel), personal));
        // Each row of fields pairs with the alert at the same index: no phone, then a phone
        // without a code, then a phone and a code without a password.
        String[][] fields = {{"", "", ""}, {"13800000081", "", ""}, {"13800000081", "123456", ""}};
        int[] alerts = {R.string.input_phone_first, R.string.invalid_verification, R.string.invalid_password};
        for (int i = 0; i < alerts.length; i++) {
            type(link, R.id.user_et, fields[i][0]);
            type(link, R.id.verification_code_et, fields[i][1]);
            type(link, R.id.pass_et, fields[i][2]);
            link.findViewById(R.id.link_bt).performClick();
            assertEquals(link.getString(alerts[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // A ten-digit number with a password gets the number dialog, and a valid number with the
        // five-letter password "short" gets the password-length dialog.
        type(link, R.id.user_et, "2380000008");
        type(link, R.id.pass_et, "secret1");
        link.findViewById(R.id.link_bt).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sure_rel).isShown());
        type(link, R.id.user_et, "13800000081");
        type(link, R.id.pass_et, "short");
        link.findViewById(R.id.link_bt).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pass_length_sure_rel).isShown());

        String code = requestCode(link, "13800000081");
        // The typed code is always different from the one sent: if the cloud sent 999999, 999998
        // is typed.
        type(link, R.id.verification_code_et, code.equals("999999") ? "999998" : "999999");
        type(link, R.id.pass_et, "secret1");
        link.findViewById(R.id.link_bt).performClick();
        waitToast("wrong verification code");
        assertFalse(link.isFinishing());
        // A wrong code must leave the screen open and no phone linked.
        assertTrue(TextUtils.isEmpty(ps().getLinkedPhone()));
    }

    @Test
    public void changeAndUnlinkRefuseAPhoneThatIsNotTheLinkedOne() throws Exception {
        Activity personal = personalInfo(qqLogIn());
        linkPhone(personal, "13800000091", "secret9");
        personal.findViewById(R.id.link_phone_rel).performClick();
        Activity one = create(click(ShadowDialog.getLatestDialog().findViewById(R.id.change_link_rel), personal));
        // Step one checks the phone against the linked one before the password, so each mistake
        // gets its own toast and no next screen.
        type(one, R.id.user_et, "13800000092");
        type(one, R.id.pass_et, "secret9");
        one.findViewById(R.id.next_bt).performClick();
        waitToast("this is not the linked phone");
        type(one, R.id.user_et, "13800000091");
        type(one, R.id.pass_et, "secret0");
        one.findViewById(R.id.next_bt).performClick();
        waitToast("wrong password");
        assertNull(shadowOf(one).getNextStartedActivity());

        personal.findViewById(R.id.link_phone_rel).performClick();
        Activity delete = create(click(ShadowDialog.getLatestDialog().findViewById(R.id.delete_link_rel), personal));
        // The unlink screen refuses a code sent to another phone and keeps the linked one.
        type(delete, R.id.verification_code_et, requestCode(delete, "13800000092"));
        delete.findViewById(R.id.delete_link_bt).performClick();
        waitToast("this is not the linked phone");
        assertFalse(delete.isFinishing());
        assertEquals("13800000091", ps().getLinkedPhone());
    }

    // ----- helpers -----

    /** Taps the profile's camera; the request opens the permission screen, which asks the system for the camera. */
    private static Activity askedForCamera(Activity personal) throws Exception {
        personal.findViewById(R.id.head_picture_rel).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take).performClick();
        // The take-photo button starts a screen that requests only the camera permission and then
        // starts the system's request-permissions intent.
        Activity ask = create(waitStarted(personal));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(ask).getLastRequestedPermission().requestedPermissions);
        assertEquals("the system's own dialog", PackageManager.ACTION_REQUEST_PERMISSIONS, waitStarted(ask).getAction());
        return ask;
    }

    /** The user's answer, as the system hands it to the screen that asked. */
    private static void answer(Activity ask, boolean allow) {
        if (allow) {
            // The grant is made in the shadow application before the callback runs, so a
            // permission check made in the callback sees it.
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        }
        // The request code is the one that the screen recorded, and the result is for the camera
        // alone.
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The asking screen finishes after either answer.
        assertTrue(ask.isFinishing());
    }

    private static int users;

    private static String newUser(String name) {
        String user = name + (++users) + "@example.com";
        cloud.addUser(user, "secret1");
        return user;
    }

    private static Callable<Boolean> pushState(final boolean on) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ps().getPushState() == on;
            }
        };
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new PreferenceStorage on each call, so every read goes to the app's preferences.
     */
    private static PreferenceStorage ps() {
        return new PreferenceStorage(app());
    }

    /** Logs in with the form and opens the My tab once its profile request has answered. */
    private static Activity logIn(String user, String password) throws Exception {
        setStatic(LoginActivity.class, "launchEnabled", true);
        // The launch screen is filled through AccountTest, and its next screen is the main screen,
        // which then opens the My tab.
        Activity login = AppStart.launch();
        AccountTest.logIn(login, user, password);
        return myTab(AccountTest.next(login));
    }

    /** Logs in through QQ: the account name starts with "qq", so the phone can be changed or unlinked. */
    private static Activity qqLogIn() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.qq_login).performClick();
        return myTab(AccountTest.next(login));
    }

    private static Activity myTab(Activity main) throws Exception {
        main.findViewById(R.id.tab_my_tv).performClick();
        waitUntil("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A phone written into preferences is taken as the sign that the My tab's profile
                // request has answered.
                return ps().getUserPhone() != null;
            }
        });
        return main;
    }

    /** Opens the profile from the avatar and waits for its own profile request. */
    private static Activity personalInfo(Activity main) throws Exception {
        // The "?" marker is overwritten only by the profile screen's own request. Without it, a
        // phone left from the My tab would end the wait at once.
        ps().setUserPhone("?");
        Activity personal = create(click(main.findViewById(R.id.personal_head_iv), main));
        waitUntil("the profile screen's request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"?".equals(ps().getUserPhone());
            }
        });
        return personal;
    }

    private static Activity about(Activity main) throws Exception {
        return create(click(main.findViewById(R.id.about_rel), main));
    }

    /** From the profile: the link dialog, the link screen, an SMS code and the account password. */
    private static void linkPhone(Activity personal, String phone, String password) throws Exception {
        personal.findViewById(R.id.link_phone_rel).performClick();
        Intent intent = click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_link_rel), personal);
        // The linking screen is expected to be started with tag 3.
        assertEquals(3, intent.getIntExtra("tag", 0));
        Activity link = create(intent);
        String code = requestCode(link, phone);
        receiveSms("Your verification code is " + code + ", valid for 10 minutes.");
        // The app must take the code from the delivered SMS and fill the code field with it.
        assertEquals(code, text(link, R.id.verification_code_et));
        type(link, R.id.pass_et, password);
        link.findViewById(R.id.link_bt).performClick();
        waitFinished(link);
        // The profile gets a cancelled result once the linking screen has finished.
        shadowOf(personal).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    /** Types the phone, asks for a code and returns the code the cloud sent to it. */
    private static String requestCode(Activity screen, final String phone) throws Exception {
        type(screen, R.id.user_et, phone);
        screen.findViewById(R.id.get_verification_code_tv).performClick();
        waitUntil("the SMS", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cloud records the code that it sent to each phone; null means it has not
                // sent one yet.
                return cloud.smsCode(phone) != null;
            }
        });
        return cloud.smsCode(phone);
    }

    /** An SMS as the phone delivers it: SMS_RECEIVED with a GSM SMS-DELIVER PDU, its text in UCS-2. */
    private static void receiveSms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender 13800000000; protocol 0; UCS-2; time stamp 2026-12-15 12:00:00
        pdu.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00});
        // The body is UCS-2, two bytes per character: the 55-character code message becomes 110
        // bytes.
        byte[] body = text.getBytes("UTF-16BE");
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the length byte is the
        // body length modulo 256.
        pdu.write(body.length);
        pdu.write(body);
        // The SMS_RECEIVED intent carries the PDUs as an Object array, and the "3gpp" format is
        // the one SmsMessage.createFromPdu reads for GSM.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the page's file chooser and taps a button of its dialog; [0] is the page's answer, [1] "answered" once given. */
    private static Object[] chooseFile(Activity mall, int button) {
        WebView web = (WebView) mall.findViewById(R.id.wv);
        // answer[1] separates a callback made with null from no callback at all, since answer[0]
        // is null in both cases.
        final Object[] answer = new Object[2];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answer[0] = value;
                answer[1] = "answered";
            }
        }, null);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return answer;
    }

    /** Clicks the view and returns the intent of the screen it starts. */
    private static Intent click(View view, Activity from) throws Exception {
        view.performClick();
        // The click is expected to start a screen; waitStarted returns that screen's intent, which
        // `create` can then build.
        return waitStarted(from);
    }


    private static void waitFinished(final Activity activity) throws Exception {
        // The activity's class name in the message tells which screen failed to finish if the wait
        // times out.
        waitUntil(activity.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void waitToast(final String text) throws Exception {
        waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static Dialog waitDialog(final int id) throws Exception {
        waitUntil("the dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog must contain the id; an earlier dialog, such as a progress
                // dialog, does not end the wait.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric parses no APK: its package manager is told the app's signature, and the archive carries it. */
    private static PackageInfo signedLikeTheApp() {
        Signature[] ours = {new Signature("30820102")};
        // The app's package info and the archive's info get the same Signature array, so a
        // signature comparison between them matches.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = ours;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = ours;
        return archive;
    }

    /** Awaits the installer that About starts and checks that it gets the stand-in's APK. */
    private static void assertInstallerGetsTheApk(Activity about) throws Exception {
        Intent install = waitStarted(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent carries the APK type and a content Uri from the app's file
        // provider, and the file must hold exactly the cloud's APK bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelralia.iotree.provider", install.getData().getAuthority());
        assertArrayEquals(cloud.apk, Files.readAllBytes(waitForApk().toPath()));
    }

    /** Waits for the download without running the main looper, which would hand the file on. */
    private static File waitForApk() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Puremate");
        // Polls every 20 ms for up to 15 s (15,000,000,000 ns), timed with nanoTime, which
        // wall-clock changes do not affect.
        long end = System.nanoTime() + 15000000000L;
        while (System.nanoTime() < end) {
            File[] files = dir.listFiles();
            // listFiles returns null when the directory is missing, which is treated as no files
            // yet; the first name ending in ".apk" is returned.
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().endsWith(".apk")) {
                    return f;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no APK in " + dir);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int rank(Activity main) {
        // Everything but digits is dropped, so a text of "Rank 12" gives 12; with no digit at all,
        // parseInt throws NumberFormatException.
        return Integer.parseInt(text(main, R.id.ranking_tv).replaceAll("\\D", ""));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first, checks the root itself first and returns the first match in
        // child order, or null when there is none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
