/*
 * Lets the user turn the passcode on or off and change it, sending each path through
 * EnterPasscodeActivity. Turning it off and changing it both first verify the current passcode for
 * a result. The change flag, kept across recreation, tells onActivityResult whether to clear the
 * passcode or open the screen that sets a new one. onResume refreshes the toggle label and the
 * change button on every return.
 */
package com.dalvavik.imood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;

public class PasscodeSettingsActivity extends SecureActivity {

    /**
     * Request code for verifying the current passcode.
     */
    private static final int CHECK_PASSCODE = 2;

    private final String CHANGE_KEY = "change";

    private View changeButton;
    private TextView toggleText;
    /**
     * True when the pending verification is for a change, false when it is for turning the
     * passcode off.
     */
    private boolean change = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.passcode_settings_activity);

        findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change = false;
                // With no passcode set, the set-new-passcode flow opens directly with no result
                // awaited, because that flow stores the passcode itself.
                if(!IMoodDataManager.getInstance(PasscodeSettingsActivity.this).isPasscodeEnabled()) {
                    IMoodDataManager.getInstance(PasscodeSettingsActivity.this).trackFlurryEvent("MoodPassSettings disable passcode");
                    startActivity(new Intent(PasscodeSettingsActivity.this, EnterPasscodeActivity.class).putExtra(EnterPasscodeActivity.CHANGE_KEY, true));
                }
                else {
                    // With a passcode set, it must be verified before it is cleared.
                    IMoodDataManager.getInstance(PasscodeSettingsActivity.this).trackFlurryEvent("MoodPassSettings enable passcode");
                    startActivityForResult(new Intent(PasscodeSettingsActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
                }
            }
        });

        toggleText = (TextView) findViewById(R.id.toggle_text);

        changeButton = findViewById(R.id.change);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMoodDataManager.getInstance(PasscodeSettingsActivity.this).trackFlurryEvent("MoodPassSettings change passcode");
                change = true;
                startActivityForResult(new Intent(PasscodeSettingsActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
            }
        });

        // Restored so that a verification result delivered after recreation still takes the right
        // branch.
        if(savedInstanceState != null) {
            change = savedInstanceState.getBoolean(CHANGE_KEY, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed checks change nothing.
        if(requestCode == CHECK_PASSCODE && resultCode == RESULT_OK) {
            if(change) {
                // Verified for a change: opens the two-step new-passcode flow, which saves the
                // result itself.
                startActivity(new Intent(PasscodeSettingsActivity.this, EnterPasscodeActivity.class).putExtra(EnterPasscodeActivity.CHANGE_KEY, true));
            }
            else {
                // Verified for turning it off: clears the stored passcode, and onResume then shows
                // the enable label.
                IMoodDataManager.getInstance(this).setPasscode(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after each return from the passcode screens, which may have set or cleared the
        // passcode.
        if(!IMoodDataManager.getInstance(this).isPasscodeEnabled()) {
            changeButton.setEnabled(false);
            toggleText.setText(R.string.enable_passcode);
        }
        else {
            changeButton.setEnabled(true);
            toggleText.setText(R.string.disable_passcode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHANGE_KEY, change);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }
}
