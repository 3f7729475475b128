/*
 * Static screen that shows the registration agreement layout under its title. goBack finishes the
 * activity.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.view.View;

import com.pelralia.iotree.R;

/**
 * Shows the user registration agreement.
 */
public class UserRegistrationAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_registration_agreement);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        topTitle.setText(getResources().getString(R.string.user_registration_agreement));
    }

    public void goBack(View view) {
        finish();
    }
}
