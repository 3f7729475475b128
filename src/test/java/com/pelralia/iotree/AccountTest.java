package com.pelralia.iotree;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.domain.SystemDomain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /** Types the account and password into the login form and taps log in. */
    static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_et)).setText(user);
        ((EditText) login.findViewById(R.id.pass_et)).setText(password);
        login.findViewById(R.id.login_bt).performClick();
    }

    /** Waits for the screen the activity starts next and creates it. */
    static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
                .asSubclass(Activity.class), started[0]).setup().get();
    }

    @Test
    public void logInOpensMainWithThreeTabs() throws Exception {
        cloud.addUser("login@example.com", "secret1");
        Activity login = AppStart.launch();
        logIn(login, "login@example.com", "secret1");
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        assertTrue(login.isFinishing());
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
        waitUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(login.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
