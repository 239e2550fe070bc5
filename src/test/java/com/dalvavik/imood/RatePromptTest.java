/*
 * Robolectric tests of the rate prompt that Home shows when it comes back to the front. The prompt
 * appears when the stored entry count is a multiple of ten, and never at other counts. The neutral
 * button lets the prompt return at the next tenth entry. The positive button opens the store page,
 * and after it, as after the negative button, the prompt stays away. Entries are added either
 * through the Capture tab and the entry screen (capture) or straight into the data manager (seed).
 * comeBack then runs Home's lifecycle so the check happens, and prompt idles before it reads the
 * latest dialog.
 */
package com.dalvavik.imood;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.view.CaptureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt on the Capture tab. */
public class RatePromptTest extends AppTest {

    @Test
    public void everyTenthEntryAsksToRateUntilRated() {
        // Checked before each capture, so entries 1 to 9 show no prompt. Moods run i % 10, that is
        // 1 to 9 and then 0.
        ActivityController<HomeActivity> home = startHome();
        for (int i = 1; i <= 10; i++) {
            assertNull(prompt());
            capture(home, i % 10, "entry " + i);
        }
        assertEquals(10, IMoodDataManager.getInstance(home.get()).getMoodEntryCount());
        // Resuming Home after the tenth entry shows the prompt.
        AlertDialog dialog = prompt();
        assertNotNull(dialog);
        assertEquals(home.get().getString(R.string.rate_app_title), shadowOf(dialog).getTitle());
        // The neutral button closes the prompt, and coming back again at the same count does not
        // show it again.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        comeBack(home);
        assertNull(prompt());

        // Ten more entries make 20, another multiple of ten, so the prompt returns.
        seed(home, 10);
        comeBack(home);
        click(prompt(), AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a view intent for the app's store page.
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalvavik.imood", store.getDataString());

        // After the positive button, even 30 entries show no prompt.
        seed(home, 10);
        comeBack(home);
        assertNull(prompt());
    }

    @Test
    public void neverStopsThePromptAndOnlyTenthsAsk() {
        ActivityController<HomeActivity> home = startHome();
        // Fifteen entries are not a multiple of ten, so no prompt.
        seed(home, 15);
        comeBack(home);
        assertNull(prompt());

        seed(home, 5);
        comeBack(home);
        // Twenty entries prompt. After the negative button, 30 entries stay quiet.
        click(prompt(), AlertDialog.BUTTON_NEGATIVE);
        seed(home, 10);
        comeBack(home);
        assertNull(prompt());
    }

    /** As startApp, but keeps Home's controller so that Home can be left and returned to. */
    private ActivityController<HomeActivity> startHome() {
        // The launcher finishes once it has started Home, and Home is built from the intent it
        // started.
        AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        waitFor(launcher::isFinishing);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Capture tab: taps the mood's bar, writes the text in the entry screen it opens and taps Done. */
    private void capture(ActivityController<HomeActivity> home, int mood, String text) {
        // The bars of the Capture fragment, tagged "fragment_0". A positive height shows they were
        // laid out before a bar is tapped.
        CaptureView capture = (CaptureView) home.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_0").getView().findViewById(R.id.capture);
        assertTrue(capture.getHeight() > 0);
        tapBar(capture, mood);
        // The entry screen covers Home, so Home is paused and stopped, then restarted and resumed
        // after Done, which is where the prompt check runs.
        home.pause().stop();
        EditEntryActivity edit = next(home.get(), EditEntryActivity.class);
        ((android.widget.TextView) edit.findViewById(R.id.text)).setText(text);
        // clickMenuItem returns true only when the Done item was handled.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_done));
        assertTrue(edit.isFinishing());
        home.restart().resume();
    }

    /** Entries made elsewhere (the same call the entry screen's Done makes). */
    private static void seed(ActivityController<HomeActivity> home, int count) {
        for (int i = 0; i < count; i++) {
            IMoodDataManager.getInstance(home.get()).editMoodEntry(-1, 4, "seeded", null, null, new Date());
        }
    }

    private static void comeBack(ActivityController<HomeActivity> home) {
        // A full stop-and-restart cycle, so Home runs its return-to-front check again.
        home.pause().stop().restart().resume();
    }

    private static AlertDialog prompt() {
        // Idles first so that a dialog posted on resume is shown. A dialog that is no longer
        // showing counts as no prompt, so an earlier dismissed prompt is not picked up again.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        assertNotNull("no rate prompt", dialog);
        // Fails when no prompt is showing. After the button, the dialog must have closed.
        dialog.getButton(button).performClick();
        idle();
        assertTrue(!dialog.isShowing());
    }
}
