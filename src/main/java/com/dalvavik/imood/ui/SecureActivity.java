package com.dalvavik.imood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvavik.imood.data.IMoodDataManager;

/**
 * Base of the screens behind the passcode. While the passcode is on and the session is not logged
 * in, it asks for the passcode first and closes if that is cancelled. The extra checkPasscode set
 * to false skips the check.
 */
public class SecureActivity extends AppCompatActivity {

    public static final String CHECK_PASSCODE_KEY = "checkPasscode";

    private static final int SECURE_CHECK_PASSCODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && getIntent().getBooleanExtra(CHECK_PASSCODE_KEY, true)
                && !IMoodDataManager.getInstance(this).isLogIn()) {
            startActivityForResult(new Intent(this, EnterPasscodeActivity.class), SECURE_CHECK_PASSCODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SECURE_CHECK_PASSCODE && resultCode != RESULT_OK) {
            finish();
        }
    }
}
