/*
 * Robolectric tests of the Settings hub and its screens, the Info screen, the mood colour dialog
 * and the reminders. Colour tests pick a swatch in the dialog and drag on the colour wheel. They
 * then read the stored colour back, after a rotation, after night mode and in the drawn Capture
 * bars. Reminder tests look at the shadow AlarmManager. alarmTimes turns every scheduled alarm
 * into a sorted "HH:mm" list and checks that each is due within a day. Edits go through the
 * Settings rows and their dialogs, while starts reads back what the rows show. Notifications and
 * boot, time and time zone broadcasts are checked to reschedule the same alarms.
 */
package com.dalvavik.imood;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.ui.BackupActivity;
import com.dalvavik.imood.ui.ExportActivity;
import com.dalvavik.imood.ui.FAQActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.InfoActivity;
import com.dalvavik.imood.ui.PasscodeSettingsActivity;
import com.dalvavik.imood.ui.SettingsActivity;
import com.dalvavik.imood.ui.TutorialActivity;
import com.dalvavik.imood.ui.view.NumberPickerDialog;
import com.dalvavik.imood.utils.Utils;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub, the info screen, mood colours and reminders. */
public class SettingsTest extends AppTest {

    @Test
    public void settingsAndInfoReachTheirScreens() {
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        settings.findViewById(R.id.passcode).performClick();
        assertFalse(next(settings, PasscodeSettingsActivity.class).isFinishing());
        settings.findViewById(R.id.backup).performClick();
        assertFalse(next(settings, BackupActivity.class).isFinishing());
        settings.findViewById(R.id.export).performClick();
        assertFalse(next(settings, ExportActivity.class).isFinishing());
        settings.findViewById(R.id.colors).performClick();
        idle();
        // The dialog is a DialogFragment found by its tag, so it is checked through getDialog.
        assertTrue(colorsDialog(settings).getDialog().isShowing());
        // Settings lists three reminders, but only 10:00 and 20:00 get alarms at start, so 15:00
        // starts out off.
        assertEquals(Arrays.asList("10:00", "15:00", "20:00"), starts(settings));

        home.findViewById(R.id.info).performClick();
        InfoActivity info = next(home, InfoActivity.class);
        info.findViewById(R.id.tutorial).performClick();
        TutorialActivity tutorial = next(info, TutorialActivity.class);
        // From Info, the tutorial opens with FIRST_LOAD false or missing.
        assertFalse(tutorial.getIntent().getBooleanExtra(TutorialActivity.FIRST_LOAD, false));
        info.findViewById(R.id.faq).performClick();
        WebView faq = (WebView) next(info, FAQActivity.class).findViewById(R.id.web);
        assertEquals("file:///android_asset/faq_en.html", shadowOf(faq).getLastLoadedUrl());
    }

    @Test
    public void pickedMoodColourIsSavedAndShownOnTheCaptureBars() throws Exception {
        data().setFirstLoad(false);
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        settings.findViewById(R.id.colors).performClick();
        idle();
        View dialog = colorsDialog(settings).getView();
        ViewGroup swatches = (ViewGroup) dialog.findViewById(R.id.colors);
        // 21 children, with level n's swatch at index 2n + 1, so indices 1, 3, …, 19 hold the ten
        // levels.
        assertEquals(21, swatches.getChildCount());
        for (int level = 0; level < 10; level++) {
            assertEquals(data().getMoodColor(level), swatchColor(swatches, level));
        }

        int old = data().getMoodColor(3);
        // Index 2 * 3 + 1 = 7 selects level 3's swatch.
        swatches.getChildAt(2 * 3 + 1).performClick();
        // Dragging on the wheel sets a new colour on the selected level. Both the swatch and the
        // stored colour must take it.
        touchWheel(dialog);
        int picked = swatchColor(swatches, 3);
        assertNotEquals(old, picked);
        assertEquals(picked, data().getMoodColor(3));

        // The picked colour must still read back through data() after forgetSingletons.
        forgetSingletons();
        assertEquals(picked, data().getMoodColor(3));
        // History, the charts and the export blend their colours from it.
        assertEquals(picked, Utils.getMoodColor(settings, 3f));
        home = startApp();
        View bars = home.findViewById(R.id.content).findViewById(R.id.capture);
        // The bars are drawn on a bitmap canvas so that the shadow canvas records each rect and
        // its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
        bars.draw(canvas);
        float padding = Utils.getPixelSize(home, 10);
        // The ten bars share the height left inside the padding, so bar 3's middle lies 3.5 tenths
        // of the way down. For example, a height of 500 and a padding of 10 give 10 + 480 × 0.35 =
        // 178.
        float barThree = padding + (bars.getHeight() - 2 * padding) * 3.5f / 10;
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int barColour = 0;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            // The last rect drawn across that y is kept, since it is the one that shows on top.
            if (rect.top < barThree && rect.bottom > barThree) {
                barColour = rect.paint.getColor();
            }
        }
        assertEquals(picked, barColour);
    }

    @Test
    public void moodColourPickedAfterTurningTheScreenGoesToTheSelectedLevel() {
        ActivityController<SettingsActivity> settings = openColoursDialog();
        int[] old = new int[10];
        for (int level = 0; level < 10; level++) {
            old[level] = data().getMoodColor(level);
        }
        ((ViewGroup) colorsDialog(settings.get()).getView().findViewById(R.id.colors)).getChildAt(2 * 7 + 1).performClick();

        RuntimeEnvironment.setQualifiers("+land");
        settings.configurationChange();
        idle();
        // After recreation in landscape, the wheel must still change level 7 and leave the other
        // nine levels as they were.
        touchWheel(colorsDialog(settings.get()).getView());
        for (int level = 0; level < 10; level++) {
            if (level == 7) {
                assertNotEquals(old[level], data().getMoodColor(level));
            } else {
                assertEquals(old[level], data().getMoodColor(level));
            }
        }
    }

    @Test
    public void moodColoursDialogMadeAnewStillStoresThePickedColour() {
        ActivityController<SettingsActivity> settings = openColoursDialog();
        int old = data().getMoodColor(0);

        // Settings does not handle night mode itself, so it is made anew with the dialog open.
        RuntimeEnvironment.setQualifiers("+night");
        settings.configurationChange();
        idle();
        View dialog = colorsDialog(settings.get()).getView();
        touchWheel(dialog);
        int picked = swatchColor((ViewGroup) dialog.findViewById(R.id.colors), 0);
        assertNotEquals(old, picked);
        assertEquals(picked, data().getMoodColor(0));
    }

    @Test
    public void remindersAreScheduledShownAndRegisteredAgain() {
        HomeActivity home = startApp();
        // Starting the app schedules the two reminders that are on.
        assertEquals(Arrays.asList("10:00", "20:00"), alarmTimes());

        ShadowAlarmManager alarms = shadowOf(alarmManager());
        // Each alarm's PendingIntent targets ReminderReceiver, and firing the first one must post
        // exactly one notification.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), receiver(fired));
        alarms.fireAlarm(first);
        idle();
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // With no custom text, the notification uses the default text and sound, and tapping it
        // opens AppLauncher.
        assertEquals(home.getString(R.string.default_notification_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals(AppLauncher.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The next one is scheduled again.
        assertEquals(Arrays.asList("10:00", "20:00"), alarmTimes());

        // Each action must resolve to exactly one receiver in the manifest: boot to BootReceiver,
        // both time changes to TimeChangeReceiver.
        String[][] broadcasts = {{Intent.ACTION_BOOT_COMPLETED, BootReceiver.class.getName()},
                {Intent.ACTION_TIME_CHANGED, TimeChangeReceiver.class.getName()},
                {Intent.ACTION_TIMEZONE_CHANGED, TimeChangeReceiver.class.getName()}};
        for (String[] broadcast : broadcasts) {
            Intent intent = new Intent(broadcast[0]);
            assertEquals(broadcast[1], receiver(intent));
            // Every alarm is cancelled first, so the broadcast alone must bring back 10:00 and
            // 20:00.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarmManager().cancel(alarm.operation);
            }
            assertEquals(Collections.emptyList(), alarmTimes());
            home.sendBroadcast(intent);
            idle();
            assertEquals(Arrays.asList("10:00", "20:00"), alarmTimes());
        }
    }

    @Test
    public void remindersKeepTheirTimeOfDayInANewTimeZone() {
        // The JVM default zone is saved so that finally can restore it for the other tests.
        TimeZone zone = TimeZone.getDefault();
        startApp();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            idle();
            // A time of day already past in the new zone is due at once; firing it schedules the next.
            ShadowAlarmManager alarms = shadowOf(alarmManager());
            // Iterates over a copy, since firing an alarm changes the scheduled list.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                // Only alarms that are already due are fired. After that, every alarm must again
                // fall at 10:00 or 20:00 local time within the next day.
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            idle();
            assertEquals(Arrays.asList("10:00", "20:00"), alarmTimes());
        } finally {
            TimeZone.setDefault(zone);
            // Notification.dateFormat keeps its own time zone, so it is reset as well as the
            // default.
            com.dalvavik.imood.data.data.Notification.dateFormat.setTimeZone(zone);
        }
    }

    @Test
    public void remindersEditedInSettingsAreStoredAndScheduled() {
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        assertEquals(Arrays.asList("10:00", "15:00", "20:00"), starts(settings));

        // The text takes effect with no save step: the next notification fired carries it.
        EditText text = (EditText) settings.findViewById(R.id.reminder_text);
        text.setText("Time to check in");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getScheduledAlarms().get(0);
        shadowOf(alarmManager()).fireAlarm(alarm);
        idle();
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Time to check in", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 15:00 turned on, 10:00 moved to 9:30 and repeated three times until 22:00, then 21:30.
        row(settings, 1).findViewById(R.id.toggle).performClick();
        assertEquals(Arrays.asList("10:00", "15:00", "20:00"), alarmTimes());
        row(settings, 0).findViewById(R.id.start).performClick();
        setTime(9, 30);
        assertEquals(Arrays.asList("09:30", "15:00", "20:00"), alarmTimes());
        // A count of 3 with the default end of 22:00 spreads three times evenly from 9:30 to
        // 22:00. The 750 minutes make two gaps of 375, giving 9:30, 15:45 and 22:00.
        row(settings, 0).findViewById(R.id.count).performClick();
        NumberPickerDialog quantity = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) quantity.findViewById(R.id.number_picker)).setValue(3);
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("09:30", "15:00", "15:45", "20:00", "22:00"), alarmTimes());
        assertEquals("22:00", text(row(settings, 0), R.id.end));
        row(settings, 0).findViewById(R.id.end).performClick();
        // Ending at 21:30 leaves 720 minutes, or two gaps of 360: 9:30, 15:30 and 21:30.
        setTime(21, 30);
        assertEquals(Arrays.asList("09:30", "15:00", "15:30", "20:00", "21:30"), alarmTimes());
        assertEquals(settings.getString(R.string.reminder_times, 3), text(row(settings, 0), R.id.count));

        // 20:00 removed, 13:15 added.
        row(settings, 2).findViewById(R.id.delete).performClick();
        settings.findViewById(R.id.add_reminder).performClick();
        setTime(13, 15);
        assertEquals(Arrays.asList("09:30", "13:15", "15:00"), starts(settings));
        assertEquals(Arrays.asList("09:30", "13:15", "15:00", "15:30", "21:30"), alarmTimes());
        // Stored reminders follow the listed order. Row 0 keeps count 3 and ends at 21:30, and
        // 13:15, never given a count, stores -1.
        List<ReminderTime> stored = data().getReminders();
        assertEquals(3, stored.get(0).getQuantity());
        assertEquals(21, stored.get(0).getHourOfDayEnd());
        assertEquals(30, stored.get(0).getMinuteEnd());
        assertTrue(stored.get(1).isEnable());
        assertEquals(-1, stored.get(1).getQuantity());
        assertTrue(stored.get(2).isEnable());
    }

    @Test
    public void reminderCountTypedIntoThePickerIsSet() {
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        row(settings, 0).findViewById(R.id.count).performClick();
        NumberPickerDialog quantity = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        idle();
        // The picker's own text field, looked up by the platform's internal id
        // "numberpicker_input".
        EditText typed = (EditText) quantity.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        // Focus and text alone, with no arrow taps, must be enough for OK to apply 4.
        typed.requestFocus();
        typed.setText("4");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.reminder_times, 4), text(row(settings, 0), R.id.count));
    }

    private static IMoodDataManager data() {
        return IMoodDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The one receiver the manifest registers for the intent. */
    private static String receiver(Intent intent) {
        // Fails unless the manifest gives exactly one receiver for the intent.
        List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        return found.get(0).activityInfo.name;
    }

    /**
     * The times of day of the scheduled reminder alarms, sorted; each must be the next one, within
     * a day (and the 30 s a new reminder keeps clear) from now.
     */
    private static List<String> alarmTimes() {
        List<String> times = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // Each alarm must be due after now and at most 24 h 1 min ahead, so it is the next
            // occurrence of its time of day.
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + (24 * 60 + 1) * 60 * 1000L);
            // Formatted in the default time zone. Sorting makes the list independent of the order
            // in which alarms were scheduled.
            times.add(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(alarm.getTriggerAtMs()));
        }
        Collections.sort(times);
        return times;
    }

    /** Opens Settings from home, under a controller that can change its configuration, and its Mood colours dialog. */
    private ActivityController<SettingsActivity> openColoursDialog() {
        data().setFirstLoad(false);
        HomeActivity home = startApp();
        home.findViewById(R.id.settings).performClick();
        // Built under its own controller so that tests can change its configuration while the
        // dialog is open.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(
                SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.colors).performClick();
        idle();
        return settings;
    }

    private static DialogFragment colorsDialog(SettingsActivity settings) {
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_colors_dialog");
    }

    private static int swatchColor(ViewGroup swatches, int level) {
        // Takes the swatch at 2 * level + 1 and assumes a ColorDrawable background.
        return ((ColorDrawable) swatches.getChildAt(2 * level + 1).getBackground()).getColor();
    }

    /** Drags on the top of the colour wheel in the mood colours dialog. */
    private static void touchWheel(View dialog) {
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.color_picker);
        // The radius is a private field read by reflection. Centre x minus radius gives the top of
        // the wheel, assuming the wheel is centred at half the width on both axes.
        float center = picker.getWidth() / 2f;
        int radius = ReflectionHelpers.getField(picker, "mColorWheelRadius");
        // Down, move and up at one point, a full gesture for the picker to act on.
        touch(picker, MotionEvent.ACTION_DOWN, center, center - radius);
        touch(picker, MotionEvent.ACTION_MOVE, center, center - radius);
        touch(picker, MotionEvent.ACTION_UP, center, center - radius);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and no meta keys are set.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static View row(SettingsActivity settings, int index) {
        return ((ViewGroup) settings.findViewById(R.id.reminders)).getChildAt(index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The start times listed in Settings, as "HH:MM". */
    private static List<String> starts(SettingsActivity settings) {
        List<String> starts = new ArrayList<>();
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.reminders);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // "%5s" pads "9:30" to " 9:30", and turning spaces into zeros gives "09:30".
            starts.add(String.format("%5s", text(rows.getChildAt(i), R.id.start)).replace(' ', '0'));
        }
        return starts;
    }

    /** Sets the time in the time picker dialog shown last. */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time on the last shown picker, presses OK, and idles so that the rows and
        // alarms update.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
