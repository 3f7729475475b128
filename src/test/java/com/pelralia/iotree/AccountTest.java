/*
 * Drives the account screens end to end under Robolectric against the cloud object the tests
 * share, which answers HTTP in the same process. Helpers fill forms, wait for the next started
 * activity and create it, poll for toasts or closing screens, and read the cloud's JSON API
 * directly. Each test launches the app through AppStart, acts on real views, and then checks both
 * what the UI shows and what the cloud now holds. The tests cover form and QQ log-in, sign-up,
 * password reset and change, automatic log-in from a stored account, session expiry, log-out and
 * rejected input.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.activity.UserRegistrationAgreementActivity;
import com.pelralia.iotree.domain.SystemDomain;
import com.pelralia.iotree.storage.PreferenceStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import standin.StandInCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /** Types the account and password into the login form and taps log in. */
    static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_et)).setText(user);
        ((EditText) login.findViewById(R.id.pass_et)).setText(password);
        // The click only starts the log-in; the reply arrives later, so callers wait with next or
        // waitUntil.
        login.findViewById(R.id.login_bt).performClick();
    }

    /** Waits for the screen the activity starts next and creates it. */
    static Activity next(Activity from) throws Exception {
        return create(waitStarted(from));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Creates the account, logs in through the form and returns the main screen. */
    static Activity logInToMain(String user, String password) throws Exception {
        // The account must exist on the cloud before the form is used.
        cloud.addUser(user, password);
        Activity login = AppStart.launch();
        logIn(login, user, password);
        return next(login);
    }

    /** The login screen the activity starts next, once its splash has run. */
    static Activity loginForm(Activity from) throws Exception {
        Activity login = next(from);
        // Advances the main looper clock by three seconds so the login screen's timed start has
        // run before the form is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return login;
    }

    static void waitForToast(final String text) throws Exception {
        waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitUntilFinishing(final Activity activity) throws Exception {
        waitUntil(activity.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** What the stand-in cloud answers to a GET of path, as a user of its API would see it. */
    static JSONObject api(String path) throws Exception {
        // Reads the whole body, because the \\A delimiter makes the Scanner's first token the
        // entire stream. It bypasses the app, so tests see what the cloud really stored.
        return new JSONObject(new Scanner(new URL(cloud.baseUrl() + path).openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void logInOpensMainWithThreeTabs() throws Exception {
        cloud.addUser("login@example.com", "secret1");
        Activity login = AppStart.launch();
        logIn(login, "login@example.com", "secret1");
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        // The login screen closes itself once the main screen starts.
        assertTrue(login.isFinishing());
        // Log-in also leaves the fault types loaded in SystemDomain, the list FaultTypeTagsView
        // reads.
        assertFalse(SystemDomain.getInstance().getFaultTypeList().isEmpty());
        for (int id : new int[]{R.id.tab_devices_tv, R.id.tab_after_sale_tv, R.id.tab_my_tv}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        cloud.addUser("wrong@example.com", "secret1");
        final Activity login = AppStart.launch();
        logIn(login, "wrong@example.com", "secret2");
        // Waits for any toast first and then checks its text, so a wrong message fails the assert
        // instead of timing out.
        waitUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(login.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    /**
     * A reply that is no JSON (a Wi-Fi sign-in page in the way) ends the wait on the form, and an unreadable device
     * list after a good log-in still opens the main screen.
     */
    @Test
    public void unreadableRepliesEndTheWait() throws Exception {
        cloud.addUser("page@example.com", "secret1");
        // Reaches into the cloud's HttpServer by reflection so single endpoints can be replaced
        // with an HTML page.
        Field field = StandInCloud.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer server = (HttpServer) field.get(cloud);
        HttpHandler page = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] html = "<html><body>Sign in to this Wi-Fi</body></html>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, html.length);
                ex.getResponseBody().write(html);
                ex.close();
            }
        };
        // HttpServer routes a request to the longest matching context path, so this context
        // answers log-in requests ahead of the cloud's own handlers.
        server.createContext("/api/user/login", page);
        try {
            Activity login = AppStart.launch();
            logIn(login, "page@example.com", "secret1");
            waitUntil("the spinner gone", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The progress dialog closing shows the app stopped waiting on the unreadable
                    // reply.
                    return !ShadowDialog.getLatestDialog().isShowing();
                }
            });
            assertNull(shadowOf(login).getNextStartedActivity());
            // Log-in works again; only the device list is unreadable on the second attempt.
            server.removeContext("/api/user/login");
            server.createContext("/api/device/list", page);
            login.findViewById(R.id.login_bt).performClick();
            assertTrue(next(login) instanceof MainActivity);
        } finally {
            // Removes both overrides whatever happened, ignoring the exception for a path already
            // removed, so later tests get the cloud's normal answers.
            for (String path : new String[]{"/api/user/login", "/api/device/list"}) {
                try {
                    server.removeContext(path);
                } catch (IllegalArgumentException alreadyRemoved) {
                }
            }
        }
    }

    @Test
    public void signUpByEmailThenTheNewAccountLogsIn() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.sign_tv).performClick();
        Activity signUp = next(login);
        // The agreement link opens its own screen, which is closed again before the form is
        // filled.
        signUp.findViewById(R.id.user_agree_signup_items_tv).performClick();
        Activity agreement = next(signUp);
        assertTrue(agreement instanceof UserRegistrationAgreementActivity);
        assertTrue(agreement.findViewById(R.id.top_title).isShown());
        agreement.finish();
        type(signUp, R.id.user_et, "new@example.com");
        type(signUp, R.id.pass_et, "secret1");
        type(signUp, R.id.confirm_pass_et, "secret1");
        signUp.findViewById(R.id.signup_bt).performClick();
        // A successful sign-up closes the sign-up screen.
        waitUntilFinishing(signUp);
        // Hands the sign-up's result to the login screen by hand. Even with RESULT_CANCELED and no
        // data, it goes on to the main screen and keeps the new account in its user field.
        shadowOf(login).receiveResult(signUp.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(next(login) instanceof MainActivity);
        assertEquals("new@example.com", ((TextView) login.findViewById(R.id.user_et)).getText().toString());
    }

    @Test
    public void storedAccountLogsInAtStartWithoutTheForm() throws Exception {
        cloud.addUser("auto@example.com", "secret1");
        // Seeds PreferenceStorage before launch so the login screen finds the account when it
        // starts.
        PreferenceStorage ps = new PreferenceStorage(RuntimeEnvironment.getApplication());
        ps.setUsername("auto@example.com");
        ps.setPassword("secret1");
        ps.setOtherLogin(false);
        Activity login = AppStart.launch();
        // start_rel stays GONE while the stored account logs in.
        assertEquals(View.GONE, login.findViewById(R.id.start_rel).getVisibility());
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(login.isFinishing());
    }

    @Test
    public void qqLogInCreatesTheAccountAndSavesItsAvatarAndSex() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.qq_login).performClick();
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        // The token saved after log-in identifies the new account in the API calls below.
        final String token = new PreferenceStorage(main).getToken();
        // The avatar upload finishes after the main screen opens. The test polls until the user
        // record names an image that can be fetched, and a failed fetch counts as not yet
        // uploaded.
        waitUntil("the avatar on the cloud", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String image = api("/api/user/getInfo?token=" + token).getJSONObject("data").getString("imageName");
                try {
                    return !image.isEmpty() && new URL(cloud.baseUrl() + "/UploadedFile/" + image).openStream().read() >= 0;
                } catch (IOException notYetUploaded) {
                    return false;
                }
            }
        });
        JSONObject user = api("/api/user/getInfo?token=" + token).getJSONObject("data");
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        // The account name is qq followed by the platform's user id; gender f maps to sex 2, and
        // anything else to 1.
        assertEquals("qq" + qq.getDb().getUserId(), user.getString("username"));
        assertEquals("f".equals(qq.getDb().getUserGender()) ? 2 : 1, user.getInt("sex"));
    }

    @Test
    public void forgottenPasswordIsMailedAndLogsIn() throws Exception {
        cloud.addUser("forgot@example.com", "secret1");
        Activity login = AppStart.launch();
        login.findViewById(R.id.forget_password_tv).performClick();
        Activity forget = next(login);
        type(forget, R.id.user_et, "forgot@example.com");
        forget.findViewById(R.id.submit_bt).performClick();
        waitUntil("the mail notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Waits for a showing dialog that has the tv_content view, whose text names the
                // account the mail went to.
                return d != null && d.isShowing() && d.findViewById(R.id.tv_content) != null;
            }
        });
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(R.id.tv_content)).getText().toString().contains("forgot@example.com"));
        // Confirming the notice closes the reset screen.
        notice.findViewById(R.id.sure_rel).performClick();
        assertTrue(forget.isFinishing());
        shadowOf(login).receiveResult(forget.getIntent(), Activity.RESULT_CANCELED, null);
        // Logs in with the password the cloud recorded as mailed.
        logIn(login, "forgot@example.com", cloud.mailedPassword("forgot@example.com"));
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        Activity main = logInToMain("change@example.com", "secret1");
        main.findViewById(R.id.tab_my_tv).performClick();
        main.findViewById(R.id.change_password_rel).performClick();
        Activity change = next(main);
        type(change, R.id.old_pass_et, "secret1");
        type(change, R.id.new_pass_et, "secret2");
        type(change, R.id.new_pass_again_et, "secret2");
        change.findViewById(R.id.submit_bt).performClick();
        waitForToast(change.getString(R.string.change_success));
        // Gives the screen one more second of main-looper time before checking that it closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(change.isFinishing());
        String login = "/api/user/login?username=change@example.com&password=";
        // Calls log-in directly with MD5 hashes of the passwords: the old one is refused with
        // errorCode 100002, and the new one succeeds.
        assertEquals(100002, api(login + StandInCloud.md5("secret1")).getInt("errorCode"));
        assertTrue(api(login + StandInCloud.md5("secret2")).getBoolean("success"));
    }

    @Test
    public void expiredSessionReturnsTheTopScreenToTheLoginForm() throws Exception {
        Activity main = logInToMain("expiry@example.com", "secret1");
        // Tokens are revoked only on the cloud; the app still holds its own.
        cloud.revokeTokens("expiry@example.com");
        main.findViewById(R.id.tab_my_tv).performClick();
        // The attendance request carries the revoked token, and that failure is what brings back
        // the login form.
        main.findViewById(R.id.attendance_bt).performClick();
        Activity login = loginForm(main);
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertTrue(login.findViewById(R.id.login_bt).isShown());
        // The password field is empty after the expiry.
        assertTrue(((TextView) login.findViewById(R.id.pass_et)).getText().toString().isEmpty());
    }

    @Test
    public void logOutEndsTheSessionOnTheCloud() throws Exception {
        Activity main = logInToMain("logout@example.com", "secret1");
        String token = new PreferenceStorage(main).getToken();
        main.findViewById(R.id.tab_my_tv).performClick();
        main.findViewById(R.id.logout_rel).performClick();
        // Confirms in the dialog that the logout row opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_logout_rel).performClick();
        Activity login = loginForm(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals(login.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals("logout@example.com", ((TextView) login.findViewById(R.id.user_et)).getText().toString());
        // The form stays up without going on to log in again.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The old token no longer works: getInfo answers with errorCode 1.
        assertEquals(1, api("/api/user/getInfo?token=" + token).getInt("errorCode"));
    }

    /** Left with back, the app opens again from the launcher: the stored account logs in. */
    @Test
    public void launcherOpensTheAppAgainAfterBack() throws Exception {
        Activity main = logInToMain("again@example.com", "secret1");
        // Back finishes the main screen, so the new launch must log in from storage alone.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Activity login = AppStart.launch();
        assertTrue(next(login) instanceof MainActivity);
    }

    /** Empty fields on the login and sign-up forms are refused with a hint, before any request. */
    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        Activity login = AppStart.launch();
        logIn(login, "", "secret1");
        // Each hint arrives as an alert dialog.
        assertEquals(login.getString(R.string.input_phone_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        logIn(login, "empty@example.com", "");
        assertEquals(login.getString(R.string.invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No username was stored, so neither attempt got as far as a log-in.
        assertNull(new PreferenceStorage(login).getUsername());
        login.findViewById(R.id.sign_tv).performClick();
        Activity signUp = next(login);
        type(signUp, R.id.user_et, "empty@example.com");
        // Only the password is missing on the sign-up form, and the same invalid_password hint
        // appears.
        signUp.findViewById(R.id.signup_bt).performClick();
        assertEquals(login.getString(R.string.invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(new PreferenceStorage(login).getUsername());
    }

    /** Logging out when the session has already expired still ends at the login form. */
    @Test
    public void logOutWithAnExpiredSessionStillReturnsToTheForm() throws Exception {
        Activity main = logInToMain("gone@example.com", "secret1");
        cloud.revokeTokens("gone@example.com");
        main.findViewById(R.id.tab_my_tv).performClick();
        main.findViewById(R.id.logout_rel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_logout_rel).performClick();
        Activity login = loginForm(main);
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isFinishing());
        // The stored password is cleared even though the cloud had already dropped the session.
        assertTrue(TextUtils.isEmpty(new PreferenceStorage(login).getPassword()));
    }

    /** A third-party log-in the cloud refuses shows its error on the form instead of crashing. */
    @Test
    public void refusedQqLogInShowsTheErrorAndStays() throws Exception {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        // showUser fetches the platform's user data and idle lets it arrive, so the user id is
        // known before the account is locked.
        qq.showUser(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Locks the account the QQ log-in maps to, so the cloud refuses it.
        cloud.lockUser("qq" + qq.getDb().getUserId());
        Activity login = AppStart.launch();
        login.findViewById(R.id.qq_login).performClick();
        // The refusal shows as the permit_login_error_times toast, with no next screen started.
        waitForToast(login.getString(R.string.permit_login_error_times));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
