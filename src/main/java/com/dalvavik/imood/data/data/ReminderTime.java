/*
 * An ORMLite table row for one reminder rule: a start time, an optional end time, a notification
 * count and a random flag, a sound, and an on/off flag. IMoodDatabase stores these rows and
 * expands each enabled one into Notification rows. Sorting orders reminders by start time alone.
 */
package com.dalvavik.imood.data.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class ReminderTime implements Comparable<ReminderTime>, Serializable {

    public ReminderTime()
    {
    }

    public ReminderTime(Integer id, int hourOfDayStart, int minuteStart, int hourOfDayEnd, int minuteEnd, int quantity, boolean random, String sound, boolean enable)
    {
        // A null id becomes the int default 0, the value a new row carries before the database
        // assigns one.
        this.id = (id != null) ? id : 0;
        this.hourOfDayStart = hourOfDayStart;
        this.minuteStart = minuteStart;
        this.hourOfDayEnd = hourOfDayEnd;
        this.minuteEnd = minuteEnd;
        this.quantity = quantity;
        this.random = random;
        this.sound = sound;
        this.enable = enable;
    }

    @DatabaseField(generatedId = true)
    private int id;
    public int getId()
    {
        return this.id;
    }

    @DatabaseField
    private int hourOfDayStart;
    public int getHourOfDayStart()
    {
        return hourOfDayStart;
    }

    @DatabaseField
    private int minuteStart;
    public int getMinuteStart()
    {
        return minuteStart;
    }

    @DatabaseField
    private int hourOfDayEnd;
    public int getHourOfDayEnd() {
        return hourOfDayEnd;
    }

    @DatabaseField
    private int minuteEnd;
    public int getMinuteEnd() {
        return minuteEnd;
    }

    /**
     * A quantity of -1 marks a single notification at the start time; upgradeFrom1to2 branches on
     * it. Any other value is passed, with start, end and the random flag, to Utils to generate
     * several notifications.
     */
    @DatabaseField
    private int quantity;
    public int getQuantity() {
        return quantity;
    }

    @DatabaseField
    private boolean random;
    public boolean isRandom() {
        return random;
    }

    @DatabaseField
    private String sound;
    public String getSound() { return sound; }

    @DatabaseField
    private boolean enable = true;

    public boolean isEnable() { return enable; }

    public void setHourOfDayStart(int hourOfDayStart) {
        this.hourOfDayStart = hourOfDayStart;
    }

    public void setMinuteStart(int minuteStart) {
        this.minuteStart = minuteStart;
    }

    public void setHourOfDayEnd(int hourOfDayEnd) {
        this.hourOfDayEnd = hourOfDayEnd;
    }

    public void setMinuteEnd(int minuteEnd) {
        this.minuteEnd = minuteEnd;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public int compareTo(ReminderTime another) {
        // Hours decide when they differ, else minutes: 8:30 vs 9:10 gives 8-9 = -1, and 9:10 vs
        // 9:05 gives 10-5 = 5. End time, quantity and the other fields are ignored, so equal
        // starts compare as 0.
        int c1 = (this.hourOfDayStart!=another.hourOfDayStart)?this.hourOfDayStart:minuteStart;
        int c2 = (this.hourOfDayStart!=another.hourOfDayStart)?another.hourOfDayStart:another.minuteStart;
        return c1 - c2;
    }

}
