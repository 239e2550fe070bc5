/*
 * Drives the mood journal's screens under Robolectric as a user would. Each test calls start, then
 * makes entries through capture, addEntry and attachPicture. These tap the Capture tab's mood
 * bars, type text, set dates in DateTimePickerDialog, answer the photo and crop requests with JPEG
 * files written to disk, and press Done. Assertions then read back what the History, Summary,
 * pictures and tag screens show and what IMoodDataManager stored. The fields home and data are set
 * by start and read by every non-static helper; turn replaces home with the recreated activity.
 * Helpers mostly idle the main looper after acting, so posted work has run before the next check.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.EnterPasscodeActivity;
import com.dalvavik.imood.ui.EntryByTagActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.SelectMoodActivity;
import com.dalvavik.imood.ui.ViewPicturesActivity;
import com.dalvavik.imood.ui.view.CaptureView;
import com.dalvavik.imood.ui.view.DateTimePickerDialog;
import com.dalvavik.imood.ui.view.MoodEntryList;
import com.dalvavik.imood.ui.view.TagList;
import com.dalvavik.imood.utils.TagMovementMethod;
import com.dalvavik.imood.utils.TagSpan;
import com.dalvavik.imood.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mood entry jobs, each run from the app's start on entries made through the app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntriesTest extends AppTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, with the L suffix making the product
     * a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Set by start and replaced by turn; tab, click and the other helpers always read the current
     * value.
     */
    private HomeActivity home;
    private IMoodDataManager data;

    @Test
    public void captureStoresEntryWithTagsDateAndPicture() throws Exception {
        start();
        // With a passcode set, opening the editor from inside the running app must still not start
        // EnterPasscodeActivity.
        IMoodDataManager.getInstance(home).setPasscode("1234");
        EditEntryActivity edit = capture(3);
        Intent asked = shadowOf(edit).peekNextStartedActivity();
        // Passes if nothing was started after the editor, or if what was started is not the
        // passcode screen.
        assertTrue("no passcode asked", asked == null
                || !asked.getComponent().getClassName().equals(EnterPasscodeActivity.class.getName()));
        assertEquals(data.getMoodString(3), edit.getSupportActionBar().getTitle());
        // The action bar takes the chosen level's colour, read back by barColor.
        assertEquals(data.getMoodColor(3), barColor(edit));

        // Back asks first; Yes leaves without storing
        edit.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.edit_mood_exit), shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertTrue(data.isNoEntry());

        edit = capture(3);
        EditText text = (EditText) edit.findViewById(R.id.text);
        // "#wo" is an unfinished tag: after idle the suggestion list is shown with exactly one
        // row, "work".
        text.append("Fine day #wo");
        idle();
        ListView tags = (ListView) edit.findViewById(R.id.list);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("work", ((TextView) tags.getChildAt(0).findViewById(R.id.tag)).getText().toString());
        // Picking the suggestion completes "#wo" to "#work " with a trailing space; without that
        // space the next append would give "#workwith".
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        text.append("with #Family");
        assertEquals("Fine day #work with #Family", text.getText().toString());

        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        Date now = new Date();
        // A date two days ahead is refused: the shown date stays at now, formatted with
        // Utils.getDateTimeString.
        pickDate(edit, new Date(now.getTime() + 2 * DAY));
        assertEquals("future refused", Utils.getDateTimeString(edit, now), dateText(edit));
        pickDate(edit, yesterday);
        assertEquals(Utils.getDateTimeString(edit, yesterday), dateText(edit));
        // The first picture comes from the library, and its crop file is kept to check that it is
        // deleted once replaced.
        File libraryCrop = attachPicture(edit, false);
        assertNotNull("crop shown", ((ImageView) edit.findViewById(R.id.image)).getDrawable());
        // Registers MediaStoreStandIn under MediaStore.AUTHORITY, so any call into the media store
        // during the camera path has a provider to answer it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The camera photo replaces the library one; the library crop's file must then be gone.
        File crop = attachPicture(edit, true);
        assertFalse("replaced crop deleted", libraryCrop.exists());
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertTrue(edit.isFinishing());

        List<MoodEntry> entries = data.getAllMoodEntry();
        assertEquals(1, entries.size());
        MoodEntry entry = entries.get(0);
        assertEquals(3, entry.getMoodLevel());
        assertEquals("Fine day #work with #Family", entry.getText());
        // Compared at minute resolution: dividing both millisecond times by 60000 drops the
        // seconds, which the stored date is not expected to match.
        assertEquals(yesterday.getTime() / 60000, entry.getCreated().getTime() / 60000);
        assertNull(entry.getEdited());
        // The thumbnail is the last crop file; the photo is a separate file that only has to
        // exist.
        assertEquals(Uri.fromFile(crop).toString(), entry.getThumbUri());
        assertTrue(new File(Uri.parse(entry.getPhotoUri()).getPath()).isFile());
        // Tags are stored lower-cased, so "#Family" counts under "family"; each tag has count 1
        // and a mood sum of 3.
        assertTag("work", 1, 3);
        assertTag("family", 1, 3);
    }

    @Test
    public void minuteTypedIntoTheDatePickerIsSet() throws Exception {
        start();
        EditEntryActivity edit = capture(4);
        edit.findViewById(R.id.date).performClick();
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, -1);
        // Sets yesterday; idle lets the dialog's pickers update before the minute field is typed
        // into.
        dialog.updateDate(date.getTime());
        idle();
        // Moves the expected minute 30 ahead modulo 60 without touching the hour, e.g. 45 becomes
        // 15, so only the typed minute differs.
        date.set(Calendar.MINUTE, (date.get(Calendar.MINUTE) + 30) % 60);
        Resources system = Resources.getSystem();
        // The minute spinner's text field is found by the platform ids "minute" and
        // "numberpicker_input", looked up through the system's resources.
        EditText minute = (EditText) dialog.findViewById(system.getIdentifier("minute", "id", "android"))
                .findViewById(system.getIdentifier("numberpicker_input", "id", "android"));
        // The field still has focus when OK is pressed, so the typed minute must be taken even
        // though the field was never left.
        minute.requestFocus();
        minute.setText(String.valueOf(date.get(Calendar.MINUTE)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Utils.getDateTimeString(edit, date.getTime()), dateText(edit));
    }

    @Test
    public void turnedPhotoIsStoredUprightFittingTheScreen() throws Exception {
        start();
        EditEntryActivity edit = capture(4);
        // The library photo is 640 x 480 and tagged as turned by 90 degrees.
        attachPicture(edit, false, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        Bitmap photo;
        // The stored photo is decoded from its file to read its size.
        try (InputStream in = new FileInputStream(Uri.parse(data.getAllMoodEntry().get(0).getPhotoUri()).getPath())) {
            photo = BitmapFactory.decodeStream(in);
        }
        Point screen = new Point();
        edit.getWindowManager().getDefaultDisplay().getSize(screen);
        // 640 x 480 turned a quarter is 480 x 640: it fills the screen's width
        assertEquals(screen.x, photo.getWidth());
        // Upright means taller than wide, with the height capped by the screen.
        assertTrue(photo.getHeight() > photo.getWidth() && photo.getHeight() <= screen.y);
    }

    @Test
    public void historyShowsEntriesNewestSelected() throws Exception {
        start();
        // With no entries, the History and Summary tabs are disabled.
        assertFalse(home.findViewById(R.id.history).isEnabled());
        assertFalse(home.findViewById(R.id.summary).isEnabled());
        // The older entry is level 2, one day back, without a picture; the newer one is today's,
        // with a picture.
        addEntry(2, "Lunch with #friends", 1, false);
        addEntry(7, "Long #work day", 0, true);
        assertTrue(home.findViewById(R.id.history).isEnabled());
        assertTrue(home.findViewById(R.id.summary).isEnabled());

        click(R.id.history);
        MoodEntryList list = (MoodEntryList) history(R.id.mood_list);
        assertEquals(2, list.getCount());
        List<MoodEntry> entries = data.getAllMoodEntry();
        // History opens on the newest entry, getAllMoodEntry's first, and shows its photo box.
        assertShown(entries.get(0));
        assertEquals(View.VISIBLE, history(R.id.image_box).getVisibility());
        assertNotNull(((ImageView) history(R.id.image)).getDrawable());
        tapColumn(list, 1); // the older entry, right of its day's date column
        assertShown(entries.get(1));
        // An entry without a photo hides the image box entirely.
        assertEquals(View.GONE, history(R.id.image_box).getVisibility());
    }

    @Test
    public void historyKeepsItsScrollAndDragScrollsOnlyAtEdges() throws Exception {
        start();
        // Ten days of entries: the list is more than half as wide again as the screen
        for (int day = 9; day >= 0; day--) {
            addEntry(day, "Day " + day, day, false);
        }
        click(R.id.history);
        MoodEntryList list = (MoodEntryList) history(R.id.mood_list);
        // The scroll that shows the list's right end, where the newest entries lie: child width
        // minus visible width.
        int end = list.getChildAt(0).getWidth() - list.getWidth();
        backHome(); // History reloads its list and lays it out again
        assertEquals("newest still in view", end, list.getScrollX());

        // Held at the left edge the list scrolls; moved back, or cancelled, it stops
        float middle = list.getWidth() / 2f;
        // Each pass ends a different way: moving back to the middle and then lifting, or a cancel.
        for (int last : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL}) {
            // Down in the middle, then a move to x = 30 near the left edge, which scrolls the list
            // left.
            selector(list, MotionEvent.ACTION_DOWN, middle);
            selector(list, MotionEvent.ACTION_MOVE, 30);
            int scrolled = list.getScrollX();
            assertTrue("scrolled left", scrolled < end);
            selector(list, last, middle);
            // A second of looper time passes; the scroll must not go on once the finger has left
            // the edge or the gesture was cancelled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(scrolled, list.getScrollX());
            if (last == MotionEvent.ACTION_MOVE) {
                selector(list, MotionEvent.ACTION_UP, middle);
            }
            // The next pass starts from the scroll this one stopped at.
            end = scrolled;
        }
    }

    @Test
    public void editMovesEntryToNewLevel() throws Exception {
        start();
        addEntry(2, "Good #work", 0, false);
        int id = data.getAllMoodEntry().get(0).getId();
        click(R.id.history);
        editDialogButton(home, R.string.edit);
        SelectMoodActivity select = next(home, SelectMoodActivity.class);
        CaptureView chooser = (CaptureView) select.findViewById(R.id.capture);
        // The mood chooser opens at the entry's current level, read from its private field.
        assertEquals(2, (int) ReflectionHelpers.getField(chooser, "selectedMoodLevel"));
        tapBar(chooser, 6);
        EditEntryActivity edit = next(select, EditEntryActivity.class);
        // The chooser finishes itself once the editor starts.
        assertTrue(select.isFinishing());
        assertEquals(data.getMoodString(6), edit.getSupportActionBar().getTitle());
        EditText text = (EditText) edit.findViewById(R.id.text);
        assertEquals("Good #work", text.getText().toString());
        text.setText("Tired #work #gym");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        backHome();

        List<MoodEntry> entries = data.getAllMoodEntry();
        assertEquals(1, entries.size());
        // Same id: the entry is updated in place, not stored as a new row.
        assertEquals(id, entries.get(0).getId());
        assertEquals(6, entries.get(0).getMoodLevel());
        assertEquals("Tired #work #gym", entries.get(0).getText());
        assertNotNull(entries.get(0).getEdited());
        // "work" keeps count 1 while its sum moves from 2 to 6; "gym" is new, with 6.
        assertTag("work", 1, 6);
        assertTag("gym", 1, 6);
        assertShown(entries.get(0));
    }

    @Test
    public void deleteRemovesEntryTagsAndPictures() throws Exception {
        start();
        addEntry(2, "#work fine", 1, false);
        addEntry(6, "#work meh", 0, true);
        // The newest entry is today's level-6 entry with a picture.
        MoodEntry newest = data.getAllMoodEntry().get(0);
        click(R.id.summary);
        // The label fits 10 minus the average level: levels 2 and 6 average 4, which shows as
        // "6.0".
        waitForText(R.id.total_mood_label, "6.0");
        click(R.id.history);

        // Delete in History's edit dialog, confirmed by yes, removes the shown entry, the newest.
        editDialogButton(home, R.string.delete);
        yes();
        assertEquals(1, data.getMoodEntryCount());
        // "work" drops to count 1 with sum 2, the remaining entry's level.
        assertTag("work", 1, 2);
        // The deleted entry's photo and thumbnail files are removed from disk.
        assertFalse(new File(Uri.parse(newest.getPhotoUri()).getPath()).exists());
        assertFalse(new File(Uri.parse(newest.getThumbUri()).getPath()).exists());
        assertEquals(1, ((MoodEntryList) history(R.id.mood_list)).getCount());
        assertShown(data.getAllMoodEntry().get(0));
        // Only level 2 remains, so 10 - 2 shows as "8.0"; the label is waited for rather than read
        // at once.
        waitForText(R.id.total_mood_label, "8.0");

        editDialogButton(home, R.string.delete);
        yes();
        assertTrue(data.isNoEntry());
        // The tag row remains with count 0 and sum 0; assertTag requires it to be found.
        assertTag("work", 0, 0);
        idle();
        // With no entries left, home is back on the Capture tab and disables History and Summary.
        assertTrue(tab(0).isVisible());
        assertFalse(home.findViewById(R.id.history).isEnabled());
        assertFalse(home.findViewById(R.id.summary).isEnabled());
    }

    @Test
    public void shareSendsTextAndPhoto() throws Exception {
        start();
        addEntry(3, "Sunny #walk", 1, false);
        addEntry(1, "Beach #holiday", 0, true);
        click(R.id.history);

        // The newest entry has a photo, so the share Intent is ACTION_SEND with type image/jpeg,
        // the photo URI as its stream and the entry's text.
        editDialogButton(home, R.string.share);
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse(data.getAllMoodEntry().get(0).getPhotoUri()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Beach #holiday", send.getStringExtra(Intent.EXTRA_TEXT));

        // The older entry has no photo, so the share is plain text with no stream.
        tapColumn((MoodEntryList) history(R.id.mood_list), 1);
        editDialogButton(home, R.string.share);
        send = shadowOf(home).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Sunny #walk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tagOpensItsEntriesWithAverage() throws Exception {
        start();
        addEntry(2, "Team lunch #work", 2, false);
        addEntry(9, "#home chores", 1, false);
        addEntry(5, "Late at #work again", 0, false);
        click(R.id.history);
        // Tapping "#work" in History's text goes through its tag span and opens
        // EntryByTagActivity.
        tapText((TextView) history(R.id.text), "#work");

        EntryByTagActivity byTag = next(home, EntryByTagActivity.class);
        // The #work entries have levels 2 and 5, which average 3.5; the title shows 10 - 3.5 = 6.5
        // followed by a space, and the bar colour uses 3.5 itself.
        assertEquals("#work 6.5 ", byTag.getSupportActionBar().getTitle());
        assertEquals(Utils.getMoodColor(byTag, 3.5f), barColor(byTag));
        idle();
        // The list sits in the tag screen's fragment tagged "history".
        MoodEntryList list = (MoodEntryList) byTag.getSupportFragmentManager().findFragmentByTag("history")
                .getView().findViewById(R.id.mood_list);
        assertEquals(2, list.getCount());
        // Newest first: "Late at" is today's and "Team lunch" is from two days back; the #home
        // entry is left out.
        assertEquals("Late at #work again", list.getItem(0).getText());
        assertEquals("Team lunch #work", list.getItem(1).getText());
    }

    @Test
    public void picturesPageThroughEntriesWithPhotos() throws Exception {
        start();
        addEntry(1, "#beach sun", 2, true);
        addEntry(8, "#beach rain", 1, true);
        addEntry(2, "#home calm", 0, true);
        List<MoodEntry> entries = data.getAllMoodEntry(); // newest first

        click(R.id.history);
        // History's image box opens the pager on the newest photo at position 2 of 3, so the pages
        // run from oldest to newest.
        history(R.id.image_box).performClick();
        ViewPicturesActivity pictures = next(home, ViewPicturesActivity.class);
        assertPages(pictures, 3, 2, entries.get(0));
        View box = pictures.findViewById(R.id.box);
        assertEquals(View.GONE, box.getVisibility());
        // A tap on the pager shows the box with the date and text; a second tap hides it again.
        touch(pictures.findViewById(R.id.pager), 100, 100);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(Utils.getFullDateTimeString(pictures, entries.get(0).getCreated()), dateText(pictures));
        assertEquals("#home calm", ((TextView) pictures.findViewById(R.id.text)).getText().toString());
        touch(pictures.findViewById(R.id.pager), 100, 100);
        assertEquals(View.GONE, box.getVisibility());
        // The pictures screen opens the edit dialog from its menu, so editDialogButton skips the
        // edit button click that home needs.
        shadowOf(pictures).clickMenuItem(R.id.menu_edit);
        editDialogButton(pictures, R.string.share);
        Intent send = shadowOf(pictures).getNextStartedActivity();
        assertEquals(Uri.parse(entries.get(0).getPhotoUri()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Columns run oldest first: 0 is the date two days back, 1 the sunny entry, 2 yesterday's
        // date and 3 the rainy entry.
        tapColumn((MoodEntryList) history(R.id.mood_list), 3); // the rainy day
        tapText((TextView) history(R.id.text), "#beach");
        EntryByTagActivity byTag = next(home, EntryByTagActivity.class);
        idle();
        byTag.findViewById(R.id.image_box).performClick();
        // Of the two #beach photos, the older sunny one is at position 0 and the rainy one at
        // position 1.
        assertPages(next(byTag, ViewPicturesActivity.class), 2, 1, entries.get(1));

        click(R.id.summary);
        // Positive holds the photos of levels 1 and 2, with the newest at position 1; Negative
        // holds only the level-8 one.
        click(R.id.positive);
        tapCarousel(1);
        assertPages(next(home, ViewPicturesActivity.class), 2, 1, entries.get(0));
        click(R.id.negative);
        tapCarousel(2);
        assertPages(next(home, ViewPicturesActivity.class), 1, 0, entries.get(1));
    }

    @Test
    public void picturesOfATagWithAnApostrophe() throws Exception {
        start();
        addEntry(3, "#mom's birthday", 0, true);
        click(R.id.history);
        // The tap lands on the character after '#'; opening the tag and its pictures must cope
        // with the apostrophe in "mom's".
        tapText((TextView) history(R.id.text), "#mom's");
        EntryByTagActivity byTag = next(home, EntryByTagActivity.class);
        idle();
        byTag.findViewById(R.id.image_box).performClick();
        assertPages(next(byTag, ViewPicturesActivity.class), 1, 0, data.getAllMoodEntry().get(0));
    }

    @Test
    public void summaryShowsAveragesChartsPhotosAndTags() throws Exception {
        start();
        // Levels 8, 6, 3 and 1 at 64, 40, 10 and 0 days back, so the last week holds one entry and
        // the last month two.
        addEntry(8, "#rain again", 64, true);
        addEntry(6, "At #work", 40, false);
        addEntry(3, "#sun out", 10, true);
        addEntry(1, "#sun with #friends", 0, true);
        click(R.id.summary);

        // The levels average 4.5, shown as 10 - 4.5 = 5.5; the colour uses 4.5 itself.
        waitForText(R.id.total_mood_label, "5.5");
        // The week holds only today's level 1, giving 9.0; the month holds levels 1 and 3,
        // averaging 2 and giving 8.0.
        assertEquals("9.0", text(R.id.week_mood_label));
        assertEquals("8.0", text(R.id.month_mood_label));
        assertEquals(Utils.getMoodColor(home, 4.5f),
                ((ColorDrawable) home.findViewById(R.id.total_mood).getBackground()).getColor());
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Pages: all-time, weekly, daily. The entries fall on four weekdays but share a time of day.
        // (The all-time page's "not enough data" is not checked: see the report on Svdlib.)
        int[] noData = {-1, View.GONE, View.VISIBLE};
        // Each page is paired with its info title and text strings.
        int[][] info = {{R.string.chart_info_title_0, R.string.chart_info_0},
                {R.string.chart_info_title_1, R.string.chart_info_1}, {R.string.chart_info_title_2, R.string.chart_info_2}};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            idle();
            // Each chart page's view carries its page index as its tag.
            View chart = pager.findViewWithTag(page);
            assertNotNull(((ImageView) chart.findViewById(R.id.image)).getDrawable());
            // A value of -1 skips the no-data check, here for page 0.
            if (noData[page] != -1) {
                assertEquals("chart " + page, noData[page], chart.findViewById(R.id.no_data).getVisibility());
            }
            // The info button reveals the chart's title and text.
            chart.findViewById(R.id.info_button).performClick();
            assertEquals(View.VISIBLE, chart.findViewById(R.id.info).getVisibility());
            assertEquals(home.getString(info[page][0]), ((TextView) chart.findViewById(R.id.title)).getText().toString());
            assertEquals(home.getString(info[page][1]), ((TextView) chart.findViewById(R.id.text)).getText().toString());
        }

        click(R.id.positive);
        // Positive holds the photo entries of levels 1 and 3; Negative holds only level 8, since
        // "At #work" has no photo.
        assertEquals(2, carousel(1).getCount());
        // Beyond the listed rows, assertTagRows also checks that no row lies below the last.
        assertTagRows(1, "friends", "sun");
        click(R.id.negative);
        assertEquals(1, carousel(2).getCount());
        assertTagRows(2, "rain", "work");
    }

    @Test
    public void summaryTabsComeBackWithTheSummarysView() throws Exception {
        start();
        addEntry(1, "#sun out", 0, true);
        click(R.id.summary);
        click(R.id.positive);
        // Summary's view is made anew while home lives, as when it is replaced and brought back.
        FragmentManager fragments = home.getSupportFragmentManager();
        // commitNow detaches and attaches at once, tearing down and rebuilding Summary's view
        // while home lives on.
        fragments.beginTransaction().detach(tab(2)).commitNow();
        fragments.beginTransaction().attach(tab(2)).commitNow();
        idle();
        // The Positive tab's tag list must still show on the rebuilt view.
        assertTrue(home.findViewById(R.id.tag_list).isShown());

        // The screen turns while the tag box snaps, then twice while Summary has no view.
        View swipe = home.findViewById(R.id.swipe_button);
        long time = SystemClock.uptimeMillis();
        // Down and up with no idle between them, so the snap is still under way when the screen
        // turns.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        turn();
        // Summary is detached after the first turn, so the next two turns happen while it has no
        // view.
        home.getSupportFragmentManager().beginTransaction().detach(tab(2)).commitNow();
        turn();
        turn();
        home.getSupportFragmentManager().beginTransaction().attach(tab(2)).commitNow();
        click(R.id.summary);
        click(R.id.positive);
        assertTrue(home.findViewById(R.id.tag_list).isShown());
    }

    // ---- helpers: the user's steps ----

    private void start() {
        // Every test starts here; the non-static helpers need home and data set first.
        home = startApp();
        data = IMoodDataManager.getInstance(home);
    }

    /** Another screen opened over home and closed again: home pauses, then resumes. */
    private void backHome() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        idle();
    }

    /** Turns the screen: home, which does not handle a turn itself, is made anew. */
    private void turn() {
        // The activity's controller is read from a private field of its shadow; recreate yields a
        // new activity, which home must point to for later helpers.
        ActivityController<HomeActivity> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        home = controller.recreate().get();
        idle();
    }

    /** Taps a button of home's screen (a tab, a Summary tab). */
    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    /** Home's fragment of a tab (0 capture, 1 history, 2 summary). */
    private Fragment tab(int tab) {
        idle();
        // Tabs are found by the tag "fragment_" plus their index, e.g. "fragment_2" for Summary;
        // idle first, so pending transactions have run.
        return home.getSupportFragmentManager().findFragmentByTag("fragment_" + tab);
    }

    private View history(int id) {
        // Looks inside History's own view, not home's whole window, so an id also used elsewhere,
        // such as R.id.text in Summary's charts, is not matched there.
        return tab(1).getView().findViewById(id);
    }

    /** Capture tab: taps the bar of a mood level and opens the EditEntryActivity it starts. */
    private EditEntryActivity capture(int level) {
        tapBar((CaptureView) tab(0).getView().findViewById(R.id.capture), level);
        return next(home, EditEntryActivity.class);
    }

    /**
     * Makes an entry as the user does: Capture, a bar, the text, the date some days back (the
     * time of day stays), a picture from the library if asked, Done; then home is in front again.
     */
    private void addEntry(int level, String text, int daysAgo, boolean picture) throws IOException {
        EditEntryActivity edit = capture(level);
        ((EditText) edit.findViewById(R.id.text)).setText(text);
        // Zero days back leaves the editor's default date untouched.
        if (daysAgo != 0) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_YEAR, -daysAgo);
            pickDate(edit, date.getTime());
        }
        if (picture) {
            attachPicture(edit, false);
        }
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertTrue(edit.isFinishing());
        // Home resumes before the next step, so its tabs reload the new entry.
        backHome();
    }

    /** A finger down and up at a point of a laid-out view. */
    private static void touch(View view, float x, float y) {
        // Idle first, so the view is laid out and its coordinates are current.
        idle();
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger on the selector band along the bottom of the history list, at x across it. */
    private static void selector(MoodEntryList list, int action, float x) {
        long time = SystemClock.uptimeMillis();
        // y is the middle of the selector band, half the band's height above the list's bottom
        // edge.
        float y = list.getHeight() - list.getResources().getDimension(R.dimen.mood_list_selector_height) / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        idle();
    }

    /** Taps a column of the history list: each day is a date column, then one per entry. */
    private static void tapColumn(MoodEntryList list, int column) {
        idle();
        float width = list.getResources().getDimension(R.dimen.mood_list_item_width);
        // Aims at a column's centre less the scroll, e.g. with columns 100 px wide, column 1 is at
        // x = 150 minus the scroll, a third of the way down the list.
        touch(list, width * (column + 0.5f) - list.getScrollX(), list.getHeight() / 3f);
    }

    /** Taps the first character of a part of a laid-out text, as on a #tag. */
    private static void tapText(TextView view, String part) {
        idle();
        // Adding 1 aims at the character after '#', e.g. "#work" at index 10 gives offset 11, the
        // 'w'.
        int offset = view.getText().toString().indexOf(part) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the character's horizontal position plus padding, and y the middle of its line.
        touch(view, view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset),
                view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
    }

    /** Summary's Positive or Negative tab: taps the photo in the middle of the carousel. */
    private void tapCarousel(int side) {
        Gallery gallery = carousel(side);
        View photo = gallery.getSelectedView();
        // Taps the centre of the selected child, the photo the Gallery shows in the middle.
        touch(gallery, (photo.getLeft() + photo.getRight()) / 2f, (photo.getTop() + photo.getBottom()) / 2f);
    }

    /** Taps the date and sets the given one in the DateTimePickerDialog. */
    private static void pickDate(EditEntryActivity edit, Date date) {
        edit.findViewById(R.id.date).performClick();
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog's date is set directly, then OK confirms it as a user would.
        dialog.updateDate(date);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The edit button (History's, or the pictures menu's) shows the dialog: taps one of its buttons. */
    private static void editDialogButton(FragmentActivity activity, int textId) {
        idle();
        // Only home needs its edit button tapped; the pictures screen has already opened the
        // dialog from its menu.
        if (activity instanceof HomeActivity) {
            activity.findViewById(R.id.edit).performClick();
        }
        idle();
        View root = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_edit_dialog")).getView();
        ArrayList<View> found = new ArrayList<>();
        // Finds the view with the button's text and clicks its parent, which is expected to take
        // the click.
        root.findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    private static void yes() {
        // Confirms the latest alert dialog, such as the delete question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Adds a picture as the user does: the library or the camera, then the crop. The other apps'
     * parts are played here: they write real JPEGs where they are asked to. Returns the crop.
     */
    private static File attachPicture(EditEntryActivity edit, boolean camera) throws IOException {
        return attachPicture(edit, camera, ExifInterface.ORIENTATION_NORMAL);
    }

    /** The same, the library's photo tagged with the given EXIF orientation. */
    private static File attachPicture(EditEntryActivity edit, boolean camera, int orientation) throws IOException {
        // Sleeps before and after the files are made, so names taken from the millisecond do not
        // collide.
        sleepPastMillisecond();
        edit.findViewById(R.id.image_button).performClick();
        // Item 0 is the library, item 1 the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        ShadowActivity shadow = shadowOf(edit);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent result = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // The camera writes its photo to the EXTRA_OUTPUT path it was given and answers with
            // no data Intent.
            writeJpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            // The library pick is a file in the cache directory, and its URI is returned as the
            // result's data.
            File picked = new File(edit.getCacheDir(), "picked.jpg");
            writeJpeg(picked, 640, 480);
            ExifInterface exif = new ExifInterface(picked.getPath());
            // Writes the EXIF orientation into the picked file, where the app can read it.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            result = new Intent().setData(Uri.fromFile(picked));
        }
        sleepPastMillisecond();
        // Answering the first request makes the editor start its crop request.
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 212 x 212 crop is written to the path the crop request names.
        writeJpeg(output(crop), 212, 212);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // The crop file is returned so callers can check it later.
        return output(crop);
    }

    /**
     * Stands in for the system's media store: for an app targeting below API 30, Android hands a
     * camera the file:// output as a content:// URI the media store gives for that file (here the
     * same path under its authority).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content")
                    .authority(MediaStore.AUTHORITY).path(path).build());
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // These operations are never used and return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The files are named by the millisecond; a person takes longer than that between steps. */
    private static void sleepPastMillisecond() {
        try {
            // Five milliseconds ensure the clock's millisecond has moved on.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of going on with possibly clashing names.
            throw new AssertionError(e);
        }
    }

    private static File output(Intent request) {
        // The same path the request named and the caller wrote to.
        return new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        // A solid blue bitmap at quality 90: only its size and that it decodes as a JPEG matter.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // ---- helpers: what the screens show and what is stored ----

    /** The colour the screen paints its action bar with (a ShapeDrawable under a colour filter). */
    private static int barColor(AppCompatActivity activity) {
        View container = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container's private mBackground is read by reflection; the colour sits on
        // its Paint's colour filter.
        ShapeDrawable background = ReflectionHelpers.getField(container, "mBackground");
        return ((PorterDuffColorFilter) background.getPaint().getColorFilter()).getColor();
    }

    /** History shows the entry: its date, its text with a tag span on each #tag, the edited mark. */
    private void assertShown(MoodEntry entry) {
        assertEquals(Utils.getDateTimeString(home, entry.getCreated()), ((TextView) history(R.id.date)).getText().toString());
        TextView text = (TextView) history(R.id.text);
        assertEquals(entry.getText(), text.getText().toString());
        assertTrue(text.getMovementMethod() instanceof TagMovementMethod);
        Spanned spanned = (Spanned) text.getText();
        // One TagSpan per tag that Utils.getTags finds, e.g. "Lunch with #friends" needs exactly
        // one.
        assertEquals(Utils.getTags(entry.getText()).size(), spanned.getSpans(0, spanned.length(), TagSpan.class).length);
        // An unedited entry hides the mark with INVISIBLE, not GONE.
        assertEquals(entry.getEdited() != null ? View.VISIBLE : View.INVISIBLE, history(R.id.edited).getVisibility());
    }

    /** The pictures screen pages through count photos and shows the entry's at position. */
    private static void assertPages(ViewPicturesActivity pictures, int count, int position, MoodEntry entry) {
        ViewPager pager = (ViewPager) pictures.findViewById(R.id.pager);
        assertEquals(count, pager.getAdapter().getCount());
        assertEquals(position, pager.getCurrentItem());
        assertEquals(IMoodDataManager.getInstance(pictures).getMoodString(entry.getMoodLevel()),
                pictures.getSupportActionBar().getTitle());
        assertEquals(entry.getText(), ((TextView) pictures.findViewById(R.id.text)).getText().toString());
    }

    /** The view of Summary's Positive (1) or Negative (2) tab. */
    private View summarySide(int side) {
        idle();
        // Summary's side fragments are its children, tagged "summary_fragment_1" and
        // "summary_fragment_2".
        return tab(2).getChildFragmentManager().findFragmentByTag("summary_fragment_" + side).getView();
    }

    /** The Gallery in the carousel (the stand-in) of Summary's Positive (1) or Negative (2) tab. */
    private Gallery carousel(int side) {
        // The Gallery is the carousel view's first child.
        return (Gallery) ((ViewGroup) summarySide(side).findViewById(R.id.carousel)).getChildAt(0);
    }

    /** Summary's tag list: tapping each row opens that tag's entries; no row below the last. */
    private void assertTagRows(int side, String... tags) {
        TagList list = (TagList) summarySide(side).findViewById(R.id.tag_list);
        // Row pitch is 50 dp in pixels plus 1, e.g. 51 px at density 1; each tap aims at a row's
        // middle, below the top padding.
        float row = Utils.getPixelSize(home, 50) + 1;
        for (int i = 0; i <= tags.length; i++) {
            // Remembers the next started Intent before the tap; after a tap on no row, the same
            // one is still next.
            Intent before = shadowOf(home).peekNextStartedActivity();
            touch(list, list.getWidth() / 2f, list.getPaddingTop() + row * (i + 0.5f));
            Intent opened = shadowOf(home).getNextStartedActivity();
            if (i == tags.length) {
                // A tap one row past the last must start nothing new.
                assertSame("no row there", before, opened);
            } else {
                assertEquals(EntryByTagActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(tags[i], opened.getStringExtra("tag"));
            }
        }
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Re-read on each check, so waitFor sees the label as it changes.
                return expected.equals(text(id));
            }
        });
    }

    private static String dateText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.date)).getText().toString();
    }

    private void assertTag(String name, int count, int sum) {
        // Looked up by the lower-case name tags are stored under.
        MoodTag tag = data.getTag(name);
        assertNotNull(name, tag);
        assertEquals(name + " count", count, tag.getCount());
        assertEquals(name + " mood sum", sum, tag.getSumMoodLevel());
    }
}
