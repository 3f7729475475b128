/*
 * Robolectric tests of the app's start. One test launches through AppStart and checks that the top
 * activity is LoginActivity with its login views shown and start_rel gone. The other builds
 * LoginActivity directly, lets three simulated seconds pass, rotates to landscape and runs one
 * more second. It then checks that the current activity is alive and that the application counts
 * exactly one activity.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.application.PuremateApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    /** The launcher's splash ends in the login form: account, password, log in, sign up, forgotten password. */
    @Test
    public void launcherShowsLoginForm() throws Exception {
        Activity top = AppStart.launch();
        assertTrue(top instanceof LoginActivity);
        for (int id : new int[]{R.id.user_et, R.id.pass_et, R.id.login_bt, R.id.sign_tv, R.id.forget_password_tv}) {
            // The view's resource entry name is the failure message, so a failed check names the
            // view that is not shown.
            assertTrue(top.getResources().getResourceEntryName(id), top.findViewById(id).isShown());
        }
        assertEquals(View.GONE, top.findViewById(R.id.start_rel).getVisibility());
    }

    /** Turning the phone recreates the only screen; the app lives on past its exit delay. */
    @Test
    public void turningThePhoneKeepsTheAppRunning() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The main looper is paused in Robolectric, so idleFor moves its clock forward three
        // seconds and runs the tasks that fall due before the rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Configuration turned = new Configuration(login.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity on this change unless its manifest declares that it
        // handles the change itself, and login.get() then returns the current instance.
        login.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.get().isDestroyed());
        // A count of one means the instance replaced by the rotation is no longer counted
        // alongside the new one.
        assertEquals(1, PuremateApplication.getInstance().getExistActivityCount());
    }
}
