/*
 * The older reminder row shape, a single hour and minute plus an enable flag, mapped to the
 * explicit table name remindertime. upgradeFrom1to2 reads every row through this class before
 * dropping that table and rebuilding reminders as ReminderTime.
 */
package com.dalvavik.imood.data.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "remindertime")
public class ReminderTimeV1 implements Comparable<ReminderTimeV1> {

    public ReminderTimeV1()
    {
    }

    public ReminderTimeV1(int hourOfDay, int minute)
    {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public ReminderTimeV1(Integer id, int hourOfDay, int minute)
    {
        // A null id becomes 0, the int default for a row not yet stored.
        this.id = (id != null) ? id : 0;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    @DatabaseField(generatedId = true)
    private int id;
    public int getId()
    {
        return this.id;
    }

    @DatabaseField
    private int hourOfDay;
    public int getHourOfDay()
    {
        return hourOfDay;
    }

    @DatabaseField
    private int minute;
    public int getMinute()
    {
        return minute;
    }

    @DatabaseField
    private boolean enable = true;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public int compareTo(ReminderTimeV1 another) {
        // Same rule as ReminderTime: compare hours if they differ, otherwise minutes, so 7:45 vs
        // 7:50 gives 45-50 = -5.
        int c1 = (this.hourOfDay!=another.hourOfDay)?this.hourOfDay:minute;
        int c2 = (this.hourOfDay!=another.hourOfDay)?another.hourOfDay:another.minute;
        return c1 - c2;
    }

}
