/*
 * Builds the app's database file as an older schema version would have left it, fills a few rows
 * with raw SQL and closes it, then starts the app and checks through IMoodDataManager that the
 * rows were carried over. oldDatabase must run, and its handle be closed, before startApp, so the
 * app finds the old file on disk. After startup the tests check the stored rows, the
 * AlarmManager's scheduled alarms and the file's schema version. version reopens the file
 * read-only only after the app has run. assertAlarms uses Robolectric's AlarmManager shadow to
 * require exactly one alarm, set for the notification's time and aimed at ReminderReceiver.
 */
package com.dalvavik.imood;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.Notification;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Databases of earlier versions, found at the app's start. Tables as ORMLite creates them. */
public class DatabaseUpgradeTest extends AppTest {

    /**
     * Both old versions share the entry and tag tables, so both tests pass these two strings
     * unchanged; only the reminder and notification tables differ between versions.
     */
    private static final String ENTRY_TABLE = "CREATE TABLE `moodentry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + " `created` VARCHAR , `edited` VARCHAR , `moodLevel` INTEGER , `text` VARCHAR , `photoUri` VARCHAR ,"
            + " `thumbUri` VARCHAR )";
    private static final String TAG_TABLE = "CREATE TABLE `moodtag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + " `tag` VARCHAR , `count` INTEGER , `sumMoodLevel` INTEGER )";

    @Test
    public void versionOneRemindersBecomeSingleTimeRemindersWithAlarms() {
        // Version 1 keeps one hourOfDay/minute pair per reminder and has no notification table at
        // all.
        SQLiteDatabase db = oldDatabase(1, ENTRY_TABLE, TAG_TABLE,
                "CREATE TABLE `remindertime` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `hourOfDay` INTEGER ,"
                        + " `minute` INTEGER , `enable` SMALLINT )");
        // Two reminders: 9:30 enabled and 21:05 disabled, with enable stored as 1 or 0.
        db.execSQL("INSERT INTO remindertime (hourOfDay, minute, enable) VALUES (?, ?, ?)", new Object[] {9, 30, 1});
        db.execSQL("INSERT INTO remindertime (hourOfDay, minute, enable) VALUES (?, ?, ?)", new Object[] {21, 5, 0});
        // Closing here releases the file before the app opens and upgrades it.
        db.close();

        HomeActivity home = startApp();
        IMoodDataManager data = IMoodDataManager.getInstance(home);
        List<ReminderTime> reminders = data.getReminders();
        assertEquals(2, reminders.size());
        // Each converted reminder is expected to carry the default notification sound's URI as a
        // string.
        String sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        int[][] times = {{9, 30}, {21, 5}};
        for (int i = 0; i < 2; i++) {
            ReminderTime reminder = reminders.get(i);
            assertEquals(times[i][0], reminder.getHourOfDayStart());
            assertEquals(times[i][1], reminder.getMinuteStart());
            // Each converted reminder must read a quantity of -1, the same value the version-2 row
            // below stores for a single-time reminder.
            assertEquals(-1, reminder.getQuantity());
            assertEquals(sound, reminder.getSound());
            // Only the first reminder (i == 0) was enabled in the old table.
            assertEquals(i == 0, reminder.isEnable());
        }

        List<Notification> notifications = data.getNotifications();
        // Only the enabled 9:30 reminder gets a notification; the disabled 21:05 one gets none.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(reminders.get(0).getId(), notification.getReminderTimeId());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notification.getTimestamp());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The timestamp must lie ahead: if the test runs at 10:00, today's 9:30 has passed, so
        // only tomorrow's 9:30 satisfies both this and the hour and minute checks.
        assertTrue(notification.getTimestamp() > System.currentTimeMillis());
        assertAlarms(home, notification);
        // After startup the file's schema version reads 3.
        assertEquals(3, version());
    }

    @Test
    public void versionTwoNotificationsAreScheduledAgain() {
        // Version 2 already has start and end times, quantity, random, sound and a notification
        // table.
        SQLiteDatabase db = oldDatabase(2, ENTRY_TABLE, TAG_TABLE,
                "CREATE TABLE `remindertime` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `hourOfDayStart` INTEGER ,"
                        + " `minuteStart` INTEGER , `hourOfDayEnd` INTEGER , `minuteEnd` INTEGER , `quantity` INTEGER ,"
                        + " `random` SMALLINT , `sound` VARCHAR , `enable` SMALLINT )",
                "CREATE TABLE `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `time` VARCHAR ,"
                        + " `sound` VARCHAR , `timestamp` BIGINT , `reminderTimeId` INTEGER )");
        db.execSQL("INSERT INTO remindertime (hourOfDayStart, minuteStart, hourOfDayEnd, minuteEnd, quantity, random,"
                + " sound, enable) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {8, 15, -1, -1, -1, 0, "bell", 1});
        // One hour ahead, so the stored notification is still due when the app starts.
        long timestamp = System.currentTimeMillis() + 3600000;
        db.execSQL("INSERT INTO notification (time, sound, timestamp, reminderTimeId) VALUES (?, ?, ?, ?)",
                new Object[] {Notification.dateFormat.format(timestamp), "bell", timestamp, 1});
        db.close();

        HomeActivity home = startApp();
        List<Notification> notifications = IMoodDataManager.getInstance(home).getNotifications();
        assertEquals(1, notifications.size());
        // The pending notification keeps its timestamp and gets its alarm set again.
        assertEquals(timestamp, notifications.get(0).getTimestamp());
        assertAlarms(home, notifications.get(0));
        assertEquals(3, version());
    }

    /** The only alarm set is the notification's, at its time, for the reminder receiver. */
    private static void assertAlarms(Context context, Notification notification) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly one alarm: a second one, for example for the same reminder, fails here.
        assertEquals(1, scheduled.size());
        assertEquals(notification.getTimestamp(), scheduled.get(0).getTriggerAtMs());
        // The saved Intent inside the alarm's PendingIntent is read through its shadow.
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("reminder://imoodjournal/" + notification.getId(), intent.getDataString());
    }

    /** The app's database file as an earlier version left it. */
    private static SQLiteDatabase oldDatabase(int version, String... tables) {
        // getDatabasePath resolves the name under the app's databases directory, which may not
        // exist yet in a fresh test environment, hence mkdirs.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("iMoodJournal");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : tables) {
            db.execSQL(table);
        }
        // setVersion writes SQLite's user_version, the number an open helper compares with its own
        // to decide whether to upgrade.
        db.setVersion(version);
        return db;
    }

    private static int version() {
        // Read-only, and closed in finally so the handle is released even if reading the version
        // throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("iMoodJournal").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }
}
