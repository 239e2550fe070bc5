/*
 * An ORMLite table row for one scheduled notification. It stores the instant as epoch milliseconds
 * and as compact day-month-year-hour-minute text, plus the sound to play and the id of the
 * ReminderTime that produced it.
 */
package com.dalvavik.imood.data.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@DatabaseTable
public class Notification {

    /**
     * One static formatter shared by every instance and used to fill time from the timestamp.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm",  Locale.ENGLISH);

    public Notification()
    {
    }

    public Notification(long timestamp, String sound)
    {
        // time is derived from timestamp only here; the setters can later change either one alone.
        this.time = dateFormat.format(timestamp);
        this.timestamp = timestamp;
        this.sound = sound;
    }

    @DatabaseField(generatedId = true)
    private int id;

    public int getId() {
        return id;
    }

    @DatabaseField
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @DatabaseField
    private String sound;

    public String getSound() {
        return sound;
    }

    @DatabaseField
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * IMoodDatabase.getReminderNotifications queries by this column name, so renaming it breaks
     * that lookup.
     */
    @DatabaseField
            (columnName = "reminderTimeId")
    private int reminderTimeId;

    public int getReminderTimeId() {
        return reminderTimeId;
    }

    public void setReminderTimeId(int reminderTimeId) {
        this.reminderTimeId = reminderTimeId;
    }
}
