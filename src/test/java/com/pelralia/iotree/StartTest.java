package com.pelralia.iotree;

import android.app.Activity;
import android.view.View;

import com.pelralia.iotree.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    /** The launcher's splash ends in the login form: account, password, log in, sign up, forgotten password. */
    @Test
    public void launcherShowsLoginForm() throws Exception {
        Activity top = AppStart.launch();
        assertTrue(top instanceof LoginActivity);
        for (int id : new int[]{R.id.user_et, R.id.pass_et, R.id.login_bt, R.id.sign_tv, R.id.forget_password_tv}) {
            assertTrue(top.getResources().getResourceEntryName(id), top.findViewById(id).isShown());
        }
        assertEquals(View.GONE, top.findViewById(R.id.start_rel).getVisibility());
    }
}
