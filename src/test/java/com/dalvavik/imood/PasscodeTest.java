/*
 * Robolectric tests drive the passcode lock through the real screens: turning it on with a
 * confirmation, changing it, turning it off, keeping typed digits across a rotation, and which
 * tabs and screens ask for it. Each flow follows the same order of steps. A click makes a screen
 * start EnterPasscodeActivity for a result. ask builds that screen from the started intent, type
 * taps its digit buttons, and answer hands its result back to the caller between a pause and a
 * resume. shake advances the main looper so that a wrong entry's animation ends and the dots clear
 * before the next assertion.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.EnterPasscodeActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.PasscodeSettingsActivity;
import com.dalvavik.imood.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Turning the passcode on, changing it, turning it off, and the lock it puts on the app. */
public class PasscodeTest extends AppTest {

    /**
     * Indexed by digit value, so type maps a character such as '7' to DIGITS['7' - '0'] =
     * DIGITS[7], which is button_7.
     */
    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
            R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    @Test
    public void turnOnTakesPasscodeTwiceAndAsksAgainOnMismatch() {
        // No passcode is set yet, so Settings and the passcode screen open with no check in
        // between.
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        settings.findViewById(R.id.passcode).performClick();
        PasscodeSettingsActivity passcodeSettings = next(settings, PasscodeSettingsActivity.class);
        assertEquals(home.getString(R.string.enable_passcode), text(passcodeSettings, R.id.toggle_text));

        passcodeSettings.findViewById(R.id.toggle).performClick();
        EnterPasscodeActivity first = next(passcodeSettings, EnterPasscodeActivity.class);
        assertEquals(home.getString(R.string.new_passcode), text(first, R.id.message));
        // The fourth digit completes the entry, and the first screen then starts a second one for
        // a result to confirm it.
        type(first, "1234");
        EnterPasscodeActivity confirm = ask(first);
        assertEquals(home.getString(R.string.confirm_passcode), text(confirm, R.id.message));
        // "1243" differs from "1234", so the confirm screen shows the error and stays open while
        // it shakes.
        type(confirm, "1243");
        assertEquals(home.getString(R.string.invalid_passcode), text(confirm, R.id.message));
        assertFalse(confirm.isFinishing());
        // Once the shake ends, the confirm screen has finished with a failed result, and the first
        // screen shows the error too and waits for a new passcode.
        shake();
        answer(first, confirm);
        assertEquals(home.getString(R.string.invalid_passcode), text(first, R.id.message));
        assertFalse(first.isFinishing());
        assertFalse(data().isPasscodeEnabled());

        type(first, "1234");
        confirm = ask(first);
        type(confirm, "1234");
        answer(first, confirm);
        // A matching confirmation closes the first screen, stores the passcode and counts the user
        // as logged in, so the passcode is not asked for again at once.
        assertTrue(first.isFinishing());
        assertTrue(data().checkPasscode("1234"));
        assertTrue(data().isLogIn());
        // The passcode screen was in front of Settings, so Settings must resume before it shows
        // the new toggle label and enables Change.
        resume(passcodeSettings);
        assertEquals(home.getString(R.string.disable_passcode), text(passcodeSettings, R.id.toggle_text));
        assertTrue(passcodeSettings.findViewById(R.id.change).isEnabled());
    }

    @Test
    public void changeAndTurnOffAskForTheCurrentPasscodeFirst() {
        data().setFirstLoad(false);
        data().setPasscode("1234");
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        // With a passcode set and no login, tapping the Settings tab asks before Settings opens.
        EnterPasscodeActivity check = ask(home);
        type(check, "1234");
        answer(home, check);
        next(home, SettingsActivity.class).findViewById(R.id.passcode).performClick();
        PasscodeSettingsActivity passcodeSettings = next(home, PasscodeSettingsActivity.class);

        // Change first checks the current passcode. Only after the right one does it start a
        // second screen for the new code, which then confirms as when turning the passcode on.
        passcodeSettings.findViewById(R.id.change).performClick();
        check = ask(passcodeSettings);
        assertEquals(home.getString(R.string.enter_passcode), text(check, R.id.message));
        type(check, "1234");
        answer(passcodeSettings, check);
        EnterPasscodeActivity newCode = next(passcodeSettings, EnterPasscodeActivity.class);
        assertEquals(home.getString(R.string.new_passcode), text(newCode, R.id.message));
        type(newCode, "5678");
        EnterPasscodeActivity confirm = ask(newCode);
        type(confirm, "5678");
        answer(newCode, confirm);
        assertTrue(newCode.isFinishing());
        assertTrue(data().checkPasscode("5678"));
        // The old passcode stops matching once the new one is confirmed.
        assertFalse(data().checkPasscode("1234"));

        // A cancelled check leaves the passcode on; the right one turns it off.
        passcodeSettings.findViewById(R.id.toggle).performClick();
        // Cancel finishes the check with no passcode typed, and the toggle must leave the passcode
        // on.
        check = ask(passcodeSettings);
        check.findViewById(R.id.button_cancel).performClick();
        answer(passcodeSettings, check);
        assertTrue(data().isPasscodeEnabled());
        passcodeSettings.findViewById(R.id.toggle).performClick();
        check = ask(passcodeSettings);
        type(check, "5678");
        answer(passcodeSettings, check);
        assertFalse(data().isPasscodeEnabled());
        assertEquals(home.getString(R.string.enable_passcode), text(passcodeSettings, R.id.toggle_text));
        assertFalse(passcodeSettings.findViewById(R.id.change).isEnabled());
    }

    @Test
    public void digitsTypedBeforeTurningTheScreenStayAndAWrongPasscodeStillClears() {
        data().setFirstLoad(false);
        data().setPasscode("1234");
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        // Built under its own controller instead of through ask, so that configurationChange can
        // recreate this same screen.
        ActivityController<EnterPasscodeActivity> check = Robolectric.buildActivity(
                EnterPasscodeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        type(check.get(), "12");
        RuntimeEnvironment.setQualifiers("+land");
        // The screen is recreated in landscape, and the two filled dots must come back.
        check.configurationChange();
        assertEquals(2, dots(check.get()));

        // Turned back during the shake of a wrong passcode: it shakes, clears, and takes the right one.
        RuntimeEnvironment.setQualifiers("+port");
        // "12" plus "43" makes "1243", a wrong passcode, and the screen is recreated while the
        // error shakes.
        type(check.get(), "43");
        check.configurationChange();
        assertEquals(home.getString(R.string.invalid_passcode), text(check.get(), R.id.message));
        shake();
        // After the shake the recreated screen has cleared all four dots and takes the right
        // passcode.
        assertEquals(0, dots(check.get()));
        type(check.get(), "1234");
        answer(home, check.get());
        assertFalse(next(home, SettingsActivity.class).isFinishing());
    }

    @Test
    public void lockedAppAsksForPasscodeExceptOnCapture() {
        data().setFirstLoad(false);
        data().setPasscode("1234");
        // Login is set before the start, yet starting the app clears it, so the app begins locked.
        data().setLogIn(true);
        data().editMoodEntry(0, 3, "fine", null, null, new Date());
        HomeActivity home = startApp();
        assertFalse(data().isLogIn());

        // Capture and the entry screen it opens do not ask.
        View capture = ((View) home.findViewById(R.id.history).getParent()).findViewById(R.id.capture);
        capture.performClick();
        tapMood(home, 4);
        EditEntryActivity edit = next(home, EditEntryActivity.class);
        // The entry screen opened from Capture starts no passcode check.
        assertNull(shadowOf(edit).peekNextStartedActivity());
        assertFalse(edit.isFinishing());

        // History, Summary and Settings ask; a wrong passcode shakes and clears, cancel stays on Capture.
        for (int tab : new int[] {R.id.history, R.id.summary, R.id.settings}) {
            home.findViewById(tab).performClick();
            EnterPasscodeActivity check = ask(home);
            type(check, "4321");
            assertEquals(home.getString(R.string.invalid_passcode), text(check, R.id.message));
            // All four dots stay filled while the error shows, and they only clear once the shake
            // ends.
            assertEquals(4, dots(check));
            shake();
            assertEquals(0, dots(check));
            check.findViewById(R.id.button_cancel).performClick();
            answer(home, check);
            assertTrue(capture.isSelected());
            assertFalse(home.findViewById(tab).isSelected());
            assertNull(shadowOf(home).peekNextStartedActivity());
        }

        // The right passcode opens what was asked.
        home.findViewById(R.id.settings).performClick();
        EnterPasscodeActivity check = ask(home);
        type(check, "1234");
        answer(home, check);
        assertFalse(next(home, SettingsActivity.class).isFinishing());

        // A second start logs out again, even though the passcode was just entered.
        home = startApp();
        assertFalse(data().isLogIn());
        home.findViewById(R.id.history).performClick();
        check = ask(home);
        type(check, "1234");
        answer(home, check);
        assertTrue(home.findViewById(R.id.history).isSelected());
        // The right passcode selects History and shows its fragment, tagged "fragment_1".
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("fragment_1").isVisible());

        // A secure screen opened while logged out asks first and closes when that is cancelled.
        data().setLogIn(false);
        // A protected screen built directly while logged out asks for the passcode during setup,
        // and cancelling that finishes the screen itself.
        Activity secure = Robolectric.buildActivity(PasscodeSettingsActivity.class).setup().get();
        check = ask(secure);
        check.findViewById(R.id.button_cancel).performClick();
        answer(secure, check);
        assertTrue(secure.isFinishing());
    }

    private static IMoodDataManager data() {
        return IMoodDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each character must be '0' to '9'. Any other character gives an index outside DIGITS and
     * throws.
     */
    private static void type(Activity passcode, String digits) {
        for (char digit : digits.toCharArray()) {
            passcode.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    /** How many of the four dots are filled. */
    private static int dots(Activity passcode) {
        // A dot counts as filled when its ImageView has a drawable with a positive intrinsic
        // width. A null drawable, or one with zero width, counts as empty.
        int filled = 0;
        for (int id : new int[] {R.id.passcode_dot_0, R.id.passcode_dot_1, R.id.passcode_dot_2, R.id.passcode_dot_3}) {
            Drawable dot = ((ImageView) passcode.findViewById(id)).getDrawable();
            filled += dot != null && dot.getIntrinsicWidth() > 0 ? 1 : 0;
        }
        return filled;
    }

    /** Lets the shake animation run to its end. */
    private static void shake() {
        // Advances the paused main looper by one second and runs everything posted within that
        // time, which includes the end of the shake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the passcode screen that from started for a result. */
    static EnterPasscodeActivity ask(Activity from) {
        // Reads the next activity the screen started for a result. It fails if there is none, if
        // it is not EnterPasscodeActivity, or if the request code is negative.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no passcode asked", started);
        assertEquals(EnterPasscodeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.requestCode >= 0);
        // The same start also sits in the plain started-activity queue. Taking it from there keeps
        // later next or peek calls from seeing it.
        assertEquals(started.intent, shadowOf(from).getNextStartedActivity());
        // A fresh screen is built and set up from the same intent, as Android would launch it.
        return Robolectric.buildActivity(EnterPasscodeActivity.class, started.intent).setup().get();
    }

    /** Hands the result of finished back as Android does: the caller pauses, gets it, resumes. */
    static void answer(Activity caller, Activity finished) {
        // The started screen must already have finished, or there is no result to return.
        assertTrue(finished.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Android pauses the caller before it delivers onActivityResult and resumes it afterwards.
        // A caller that acts in onResume depends on that order.
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        instrumentation.callActivityOnResume(caller);
        // Runs work posted by the result handling or by onResume, such as a screen started in
        // response.
        idle();
    }

    /** Brings back a caller whose started screen has closed. */
    static void resume(Activity caller) {
        // A pause followed by a resume, with no result, so the caller's onResume refresh runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        idle();
    }

    /** Taps the capture bar of a mood level. */
    private static void tapMood(HomeActivity home, int level) {
        // Taps the mood bars inside the content view, as distinct from the Capture tab button,
        // which shares the id.
        tapBar(home.findViewById(R.id.content).findViewById(R.id.capture), level);
    }
}
