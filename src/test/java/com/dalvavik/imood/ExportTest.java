/*
 * Robolectric tests that drive the app's screens to make entries, then export them from Settings →
 * Export and check the shared file. Static helpers replay user steps: open Home, tap a Capture
 * bar, type a comment, set the date and time in a dialog, and press Done, so each entry is stored
 * as the UI would store it. Every test creates its entries before opening the export screen, sets
 * or clears the period with the date pickers, and exports. It then checks the ACTION_SEND intent's
 * type and stream against the file in the data manager's temp directory, and reads the CSV lines
 * or the PDF text.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.ExportActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.SettingsActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportTest extends AppTest {

    /** Opens the home screen, leaving the first-run tutorial aside. */
    static HomeActivity home(AppTest test) {
        HomeActivity home = test.startApp();
        // Consuming the tutorial's start leaves only activities started by the test's own clicks
        // in the queue that next() reads.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    /** Clicks the button and opens the activity it starts, which must be of the given class. */
    static <T extends Activity> T click(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        return next(from, type);
    }

    /**
     * Makes an entry as the user does: taps the level's bar on the Capture tab, types the text,
     * picks the date and time (month 1-12), then Done.
     */
    static EditEntryActivity startEntry(HomeActivity home, int level, String text, int year, int month, int day, int hour, int minute) {
        // The level is passed straight to tapBar as the index of the bar to tap.
        tapBar(home.getSupportFragmentManager().findFragmentByTag("fragment_0").getView().findViewById(R.id.capture), level);
        EditEntryActivity edit = next(home, EditEntryActivity.class);
        ((EditText) edit.findViewById(R.id.text)).setText(text);
        edit.findViewById(R.id.date).performClick();
        // The dialog the date view just opened carries both the date and the time picker.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the queued work from the dialog's OK before the caller reads the screen or
        // presses Done.
        idle();
        return edit;
    }

    static void done(EditEntryActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // A finishing activity shows that Done saved the entry rather than rejecting it.
        assertTrue(edit.isFinishing());
    }

    static void addEntry(HomeActivity home, int level, String text, int year, int month, int day, int hour, int minute) {
        done(startEntry(home, level, text, year, month, day, hour, minute));
    }

    private static ExportActivity exportScreen(HomeActivity home) {
        return click(click(home, R.id.settings, SettingsActivity.class), R.id.export, ExportActivity.class);
    }

    /** Opens the date picker behind the view and presses the button, after picking the day if one is given. */
    private static String pick(ExportActivity export, int view, int button, int... yearMonthDay) {
        export.findViewById(view).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no day given, the picker keeps whatever date it shows and only the button is
        // pressed, as for the neutral "From the start" and "Up to today".
        if (yearMonthDay.length > 0) {
            picker.getDatePicker().updateDate(yearMonthDay[0], yearMonthDay[1] - 1, yearMonthDay[2]);
        }
        picker.getButton(button).performClick();
        idle();
        // Returns the label next to the picker that was used, so the caller can check how the
        // chosen bound is shown.
        return ((TextView) export.findViewById(view == R.id.export_from ? R.id.export_from_text : R.id.export_to_text)).getText().toString();
    }

    /** Exports to CSV and returns the file's lines, after checking the share intent. */
    private static List<String> exportCsv(ExportActivity export) throws Exception {
        export.findViewById(R.id.export_csv).performClick();
        File file = new File(IMoodDataManager.getInstance(export).getTempDirPath(), "iMoodJournal.csv");
        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/comma-separated-values", share.getType());
        // The share must point at that exact file, so the lines read below are the ones the user
        // would send.
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void periodPickedWithDatePickersLimitsTheExport() throws Exception {
        HomeActivity home = home(this);
        addEntry(home, 0, "first", 2024, 3, 1, 9, 0);
        addEntry(home, 1, "second", 2024, 3, 10, 9, 0);
        addEntry(home, 2, "third", 2024, 3, 20, 9, 0);
        ExportActivity export = exportScreen(home);

        // Entries fall on March 1, 10 and 20 at 9:00. From March 5 to March 10 keeps only the
        // March 10 one, so the end day counts in full: a header plus one row gives 2 lines.
        assertEquals("3/5/24", pick(export, R.id.export_from, DialogInterface.BUTTON_POSITIVE, 2024, 3, 5));
        assertEquals("3/10/24", pick(export, R.id.export_to, DialogInterface.BUTTON_POSITIVE, 2024, 3, 10));
        List<String> lines = exportCsv(export);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains("\"second\""));

        // The neutral buttons clear both bounds, so all three entries come back, oldest first,
        // under the header: 4 lines.
        assertEquals("From the start", pick(export, R.id.export_from, DialogInterface.BUTTON_NEUTRAL));
        assertEquals("Up to today", pick(export, R.id.export_to, DialogInterface.BUTTON_NEUTRAL));
        lines = exportCsv(export);
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).contains("\"first\"") && lines.get(2).contains("\"second\"") && lines.get(3).contains("\"third\""));
    }

    @Test
    public void csvHoldsOneRowPerEntryWithTagCountsAndIsShared() throws Exception {
        HomeActivity home = home(this);
        // The comment has embedded quotes and a capitalised tag. In the expected row below, the
        // quotes are doubled and the tag becomes the column "cake".
        addEntry(home, 2, "Lunch with \"Ann\" #friends #Cake", 2024, 3, 5, 14, 7);
        addEntry(home, 9, "Rain", 2024, 3, 6, 8, 30);
        ExportActivity export = exportScreen(home);

        List<String> lines = exportCsv(export);
        // The fixed columns are quoted. The weekday is abbreviated, and the minute is padded to
        // two digits (7 → "07"). Bar 2 exports as Level 8 "Very good" and bar 9 as Level 1
        // "Awful".
        StringBuilder header = new StringBuilder("\uFEFF\"Date\",\"Weekday\",\"Hour\",\"Minute\",\"Level\",\"Mood\",\"Comment\"");
        StringBuilder first = new StringBuilder("\"March 5, 2024\",\"Tue\",\"14\",\"07\",\"8\",\"Very good\",\"Lunch with \"\"Ann\"\" #friends #Cake\"");
        StringBuilder second = new StringBuilder("\"March 6, 2024\",\"Wed\",\"08\",\"30\",\"1\",\"Awful\",\"Rain\"");
        // Each tag in the data manager adds one header column in getAllTags order, and each row
        // adds an unquoted 1 or 0 there for whether its entry uses that tag.
        for (MoodTag tag : IMoodDataManager.getInstance(export).getAllTags()) {
            header.append(",\"").append(tag.getTag()).append('"');
            boolean used = tag.getTag().equals("friends") || tag.getTag().equals("cake");
            first.append(used ? ",1" : ",0");
            second.append(",0");
        }
        // This checks that the new tag was stored in lower case, so the loop above really built a
        // "cake" column.
        assertTrue(header.toString(), header.toString().contains("\"cake\""));
        assertArrayEquals(new String[] {header.toString(), first.toString(), second.toString()}, lines.toArray());
    }

    @Test
    public void pdfHoldsTitleEntriesChartsAndTagsAndIsShared() throws Exception {
        HomeActivity home = home(this);
        addEntry(home, 1, "Hiking with friends #sport", 2024, 3, 5, 10, 0);
        addEntry(home, 9, "Stuck at home #weather", 2024, 3, 6, 18, 0);
        final ExportActivity export = exportScreen(home);

        export.findViewById(R.id.export_pdf).performClick();
        // Unlike the CSV export, the PDF share is not started during the click, so the test polls
        // until an activity has been started.
        waitFor(() -> shadowOf(export).peekNextStartedActivity() != null);
        File file = new File(IMoodDataManager.getInstance(export).getTempDirPath(), "iMoodJournal.pdf");
        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        PdfReader reader = new PdfReader(file.getPath());
        // There are three pages: a title, the entries, and a summary with charts and tags.
        assertEquals(3, reader.getNumberOfPages());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String title = extractor.getTextFromPage(1);
        // The title's period spans from the first entry's date to the last one's, joined by an en
        // dash.
        assertTrue(title, title.contains("iMood Journal") && title.contains("March 5, 2024 – March 6, 2024"));
        String entries = extractor.getTextFromPage(2);
        assertTrue(entries, entries.contains("Hiking with friends #sport") && entries.contains("Stuck at home #weather")
                && entries.contains("Great") && entries.contains("Awful"));
        String summary = extractor.getTextFromPage(3);
        for (int i = 0; i < 3; i++) {
            // Chart titles are looked up by resource name, chart_info_title_0 to _2, so each of
            // the three charts must be named on the summary page.
            String chart = export.getString(export.getResources().getIdentifier("chart_info_title_" + i, "string", export.getPackageName()));
            assertTrue(chart, summary.contains(chart));
        }
        // Each tag occurs in a single entry, so its score follows that entry's level. Bar 9 gives
        // 1, as the CSV test shows, so "#weather" is listed as negative with 1.0.
        assertTrue(summary, summary.contains("Positive tags") && summary.contains("#sport 9.0")
                && summary.contains("Negative tags") && summary.contains("#weather 1.0"));
    }
}
