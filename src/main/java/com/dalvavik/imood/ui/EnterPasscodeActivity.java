/*
 * Collects a four-digit passcode on a keypad and shows one filled dot per digit entered. Launched
 * without extras, it checks the digits against the stored passcode; on a match it marks the user
 * logged in and finishes with RESULT_OK. With the change extra it runs a two-step flow. The first
 * screen takes the new digits and starts a second copy of itself that carries them as the confirm
 * extra, and that copy saves the passcode only if the repeat matches. Every key press and every
 * returned result goes through checkCode, which redraws the dots and acts once four digits are
 * present.
 */
package com.dalvavik.imood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;

public class EnterPasscodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys: CONFIRM_KEY holds the first entry of a new passcode, and CHANGE_KEY turns
     * on the set-new-passcode flow.
     */
    public static final String CONFIRM_KEY = "confirm";
    public static final String CHANGE_KEY = "change";

    /**
     * Request code for the confirmation screen this activity starts on itself; onActivityResult
     * matches on it.
     */
    private static final int CONFIRM = 2;
    /**
     * Bundle key under which the digits typed so far survive recreation.
     */
    private final String CODE_KEY = "code";

    /**
     * Digits entered so far, from zero to four characters; onClick never lets it grow past four.
     */
    private String code;
    /**
     * First entry of the new passcode when this instance is the confirmation screen, otherwise
     * null.
     */
    private String confirm;
    private boolean change;
    private ImageView passCodeDot0;
    private ImageView passCodeDot1;
    private ImageView passCodeDot2;
    private ImageView passCodeDot3;
    private View dots;
    private TextView message;
    /**
     * True while the shake animation runs; onClick ignores every press until onAnimationEnd resets
     * it.
     */
    private boolean shaking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_passcode_activity);

        findViewById(R.id.button_0).setOnClickListener(this);
        findViewById(R.id.button_1).setOnClickListener(this);
        findViewById(R.id.button_2).setOnClickListener(this);
        findViewById(R.id.button_3).setOnClickListener(this);
        findViewById(R.id.button_4).setOnClickListener(this);
        findViewById(R.id.button_5).setOnClickListener(this);
        findViewById(R.id.button_6).setOnClickListener(this);
        findViewById(R.id.button_7).setOnClickListener(this);
        findViewById(R.id.button_8).setOnClickListener(this);
        findViewById(R.id.button_9).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_del).setOnClickListener(this);

        passCodeDot0 = (ImageView) findViewById(R.id.passcode_dot_0);
        passCodeDot1 = (ImageView) findViewById(R.id.passcode_dot_1);
        passCodeDot2 = (ImageView) findViewById(R.id.passcode_dot_2);
        passCodeDot3 = (ImageView) findViewById(R.id.passcode_dot_3);
        dots = findViewById(R.id.dots);
        message = (TextView) findViewById(R.id.message);

        // Extras are absent when the screen is opened only to check the passcode, which leaves
        // confirm null and change false.
        if(getIntent().getExtras() != null) {
            confirm = getIntent().getExtras().getString(CONFIRM_KEY);
            change = getIntent().getExtras().getBoolean(CHANGE_KEY);
        }

        if(savedInstanceState != null)
            code = savedInstanceState.getString(CODE_KEY);

        if(code == null)
            code = "";

        // Picks the prompt for plain entry, for the first entry of a new passcode, or for its
        // confirmation.
        if(!change) {
            message.setText(R.string.enter_passcode);
        }
        else {
            if(confirm == null)
                message.setText(R.string.new_passcode);
            else
                message.setText(R.string.confirm_passcode);
        }

        // Redraws the restored digits. Four of them redo the shake that recreation cut off, unless
        // they wait for the confirmation screen, whose result clears them.
        if(!change || confirm != null || code.length() < 4)
            checkCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(shaking) return;

        // Once four digits are in, every button is ignored, cancel and delete included, until
        // checkCode's outcome clears code or finishes the screen.
        if(code.length() == 4)
            return;

        switch(v.getId()) {
            case R.id.button_0:
                code += "0";
                checkCode();
                break;
            case R.id.button_1:
                code += "1";
                checkCode();
                break;
            case R.id.button_2:
                code += "2";
                checkCode();
                break;
            case R.id.button_3:
                code += "3";
                checkCode();
                break;
            case R.id.button_4:
                code += "4";
                checkCode();
                break;
            case R.id.button_5:
                code += "5";
                checkCode();
                break;
            case R.id.button_6:
                code += "6";
                checkCode();
                break;
            case R.id.button_7:
                code += "7";
                checkCode();
                break;
            case R.id.button_8:
                code += "8";
                checkCode();
                break;
            case R.id.button_9:
                code += "9";
                checkCode();
                break;
            case R.id.button_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.button_del:
                // Delete on an empty entry does nothing; otherwise it drops the last digit, so
                // "123" becomes "12" and the third dot is cleared.
                if(code.length() > 0) {
                    code = code.substring(0, code.length() - 1);
                    checkCode();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CODE_KEY, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the confirmation screen's result is handled here. RESULT_OK means the new passcode
        // was saved, so this first step finishes too. Any other result, including a mismatch or
        // the back key, clears the four digits so the new passcode can be started again.
        if(requestCode == CONFIRM) {
            if(resultCode == RESULT_OK) {
                Log.d("iMoodJournal", "finish edit passcode");
                this.finish();
            } else {
                code = "";
                checkCode();
                message.setText(R.string.invalid_passcode);
            }
        }
    }

    private void checkCode() {
        // Dot i is filled when more than i digits are present; for "12" dots 0 and 1 are filled
        // and dots 2 and 3 are cleared with a null bitmap.
        if(code.length() > 0) {
            passCodeDot0.setImageResource(R.drawable.passcode_dot);
        }
        else {
            passCodeDot0.setImageBitmap(null);
        }
        if(code.length() > 1) {
            passCodeDot1.setImageResource(R.drawable.passcode_dot);
        }
        else {
            passCodeDot1.setImageBitmap(null);
        }
        if(code.length() > 2) {
            passCodeDot2.setImageResource(R.drawable.passcode_dot);
        }
        else {
            passCodeDot2.setImageBitmap(null);
        }
        if(code.length() > 3) {
            passCodeDot3.setImageResource(R.drawable.passcode_dot);
        }
        else {
            passCodeDot3.setImageBitmap(null);
        }

        // Nothing happens before the fourth digit; then the mode set in onCreate picks one of
        // three outcomes.
        if(code.length() == 4) {
            if(!change) {
                // Plain entry: a correct passcode logs the user in through the data manager and
                // returns RESULT_OK to the caller.
                if(IMoodDataManager.getInstance(this).checkPasscode(code)) {
                    IMoodDataManager.getInstance(this).setLogIn(true);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Wrong passcode: the error is shown and the dots shake, and input stays
                    // blocked for the whole animation.
                    message.setText(R.string.invalid_passcode);
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    shake.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            shaking = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shaking = false;
                            // Clearing after the shake rather than before it keeps all four dots
                            // visible while they move.
                            code = "";
                            checkCode();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    dots.startAnimation(shake);
                }
            }
            else {
                // First step of a new passcode: the same activity starts again with these digits
                // as confirm. code stays at four, which keeps onClick locked until
                // onActivityResult clears it or finishes.
                if(confirm == null) {
                    startActivityForResult(new Intent(EnterPasscodeActivity.this, EnterPasscodeActivity.class).putExtra(CHANGE_KEY, true).putExtra(CONFIRM_KEY, code), CONFIRM);
                }
                else {
                    // Confirmation step: only an exact repeat of the first entry is stored, and it
                    // also logs the user in.
                    if(confirm.equals(code)) {
                        IMoodDataManager.getInstance(this).setPasscode(code);
                        IMoodDataManager.getInstance(this).setLogIn(true);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        message.setText(R.string.invalid_passcode);
                        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                        shake.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                shaking = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                shaking = false;
                                // A mismatch ends the confirmation screen with RESULT_CANCELED
                                // after the shake, so the first screen clears its digits and shows
                                // the error.
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        dots.startAnimation(shake);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The data manager's session opens in onStart and closes in onStop, so it spans the time
        // the screen is visible.
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }
}
