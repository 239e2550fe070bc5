/*
 * Acts as the app's single data layer for mood entries, hashtag tallies, reminders and their
 * scheduled notifications, on top of an ORMLite SQLite helper. getInstance builds one
 * IMoodDatabase whose inner DatabaseHelper creates four tables on first open and upgrades older
 * schemas step by step, re-registering notifications through Utils along the way. Public methods
 * work through DAOs the helper fetches once and caches. MoodTag counts and sums follow entry text
 * through increaseTagCount and decreaseTagCount, and updateEntries rebuilds them all in one
 * transaction. Tag lookups lowercase their input first.
 */
package com.dalvavik.imood.data.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.dalvavik.imood.R;
import com.dalvavik.imood.ReminderReceiver;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.data.data.MoodTagStat;
import com.dalvavik.imood.data.data.Notification;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.data.data.ReminderTimeV1;
import com.dalvavik.imood.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class IMoodDatabase
{
    private static final String DATABASE_NAME =
        "iMoodJournal";
    /**
     * The helper compares this with the stored version on open; raising it runs onUpgrade, which
     * needs a step that reaches the new value or it throws.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Only the Context from the first getInstance call is kept; contexts passed to later calls are
     * ignored.
     */
    private Context context;

    private DatabaseHelper helper;
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile IMoodDatabase instance;

    private static final Object mutex = new Object();

    public static IMoodDatabase getInstance(Context ctx)
    {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed it from each building one.
        if (instance == null)
        {
            synchronized (mutex)
            {
                if (instance == null)
                    instance = new IMoodDatabase(ctx);
            }
        }

        return instance;
    }

    private IMoodDatabase(Context ctx)
    {
        this.context = ctx;
        helper = new DatabaseHelper(ctx);
    }

    /**
     * Non-static, so the upgrade steps can use the outer context and call getNotifications and
     * updateNotification.
     */
    private class DatabaseHelper extends OrmLiteSqliteOpenHelper
    {
        public DatabaseHelper(Context ctx)
        {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
        {
            try
            {
                // A fresh install gets the current schema straight away and never runs the upgrade
                // steps, so a new entity class needs a createTable here as well as in an upgrade
                // step.
                TableUtils.createTable(connectionSource, MoodEntry.class);
                TableUtils.createTable(connectionSource, MoodTag.class);
                TableUtils.createTable(connectionSource, ReminderTime.class);
                TableUtils.createTable(connectionSource, Notification.class);
            }
            catch (SQLException e)
            {
                Log.e("iMoodJournal-" + DatabaseHelper.class.getName(), "Can't create database", e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase,
            ConnectionSource connectionSource,
            int oldVersion,
            int newVersion)
        {
            try
            {
                // Each step returns the version it reached, so a version-1 database runs 1 to 2
                // and then 2 to 3 in a single open.
                if (oldVersion == 1)
                {
                    oldVersion = upgradeFrom1to2(sqLiteDatabase, connectionSource);
                }

                if (oldVersion == 2)
                {
                    oldVersion = upgradeFrom2to3(sqLiteDatabase, connectionSource);
                }

                // An old version with no matching step leaves oldVersion short of newVersion; this
                // throws, and the catch rethrows it as a RuntimeException, so the open fails
                // instead of running on a mismatched schema.
                if (oldVersion != newVersion)
                {
                    throw new SQLException("Database version must be " + newVersion + " instead of " + oldVersion);
                }
            }
            catch (SQLException e)
            {
                Log.e("iMoodJournal-" + DatabaseHelper.class.getName(), "Can't update database", e);
                throw new RuntimeException(e);
            }
        }

        private int upgradeFrom2to3(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException
        {
            // cancel and set notifications
            for (Notification n : getNotifications())
            {
                // getNotifications reads through this same helper's notification DAO during the
                // upgrade; each stored notification is cancelled and then registered again.
                Utils.cancelNotification(context, n);
                Utils.setupNotification(context, n);
            }

            return 3;
        }

        private int upgradeFrom1to2(
            SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException
        {
            // The old rows must be read before dropTable below removes them.
            List<ReminderTimeV1> reminders = getDao(ReminderTimeV1.class).queryForAll();

            List<ReminderTime> newReminders = new ArrayList<>();

            // Every migrated reminder gets the device's default notification sound, stored as a
            // URI string.
            String sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            for (ReminderTimeV1 rem : reminders)
            {
                // cancel old notification
                Intent intent = new Intent(context, ReminderReceiver.class).setData(
                    Uri.parse("reminder://imoodjournal/" + rem.getId()));
                // The data URI carries the reminder id, and an Intent with the same data and
                // request code -1 matches the one registered earlier, so cancel removes that
                // reminder's alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, 0);
                alarmManager.cancel(pendingIntent);

                // Each old reminder becomes a single-time rule keeping its id, start time and
                // enabled flag, with end hour, end minute and quantity all set to -1.
                newReminders.add(
                    new ReminderTime(rem.getId(), rem.getHourOfDay(), rem.getMinute(), -1, -1, -1, false, sound, rem.isEnable()));
            }

            // The drop ignores errors (true); after it, the ReminderTime table is created fresh
            // and the Notification table is added.
            TableUtils.dropTable(connectionSource, ReminderTimeV1.class, true);
            TableUtils.createTable(connectionSource, ReminderTime.class);
            TableUtils.createTable(connectionSource, Notification.class);

            Dao reminderTimeDao = getDao(ReminderTime.class);

            for (ReminderTime r : newReminders)
            {
                reminderTimeDao.create(r);

                if (r.isEnable())
                {
                    List<Notification> notifications = new ArrayList<>();
                    // The conversion above gives every migrated row quantity -1, so during this
                    // upgrade they take the single-notification branch.
                    if (r.getQuantity() == -1)
                    {
                        notifications.add(Utils.generateSingleNotification(r.getHourOfDayStart(), r.getMinuteStart(), r.getSound()));
                    }
                    else
                    {
                        if (!r.isRandom())
                            notifications.addAll(Utils.generatePeriodNotification(r.getHourOfDayStart(), r.getMinuteStart(), r.getHourOfDayEnd(), r.getMinuteEnd(), r.getQuantity(), r.getSound()));
                        else
                            notifications.addAll(Utils.generateRandomNotification(r.getHourOfDayStart(), r.getMinuteStart(), r.getHourOfDayEnd(), r.getMinuteEnd(), r.getQuantity(), r.getSound()));
                    }

                    for (Notification n : notifications)
                    {
                        // The reminder link is set before saving so the stored row carries it, and
                        // saving comes before setupNotification so the notification already has
                        // its generated id when Utils schedules it.
                        n.setReminderTimeId(r.getId());
                        updateNotification(n);
                        Utils.setupNotification(context, n);
                    }
                }
            }

            // Returning 2 lets onUpgrade go on to the 2-to-3 step.
            return 2;
        }

        /**
         * Each DAO getter below fetches its DAO on the first call and reuses it for the helper's
         * lifetime.
         */
        private Dao<MoodEntry, Integer> entryDao = null;

        public Dao<MoodEntry, Integer> getEntryDao() throws SQLException
        {
            if (entryDao == null)
                entryDao = this.getDao(MoodEntry.class);
            return entryDao;
        }

        private Dao<MoodTag, Integer> tagDao = null;

        public Dao<MoodTag, Integer> getTagDao() throws SQLException
        {
            if (tagDao == null)
                tagDao = this.getDao(MoodTag.class);
            return tagDao;
        }

        private Dao<ReminderTime, Integer> reminderDao = null;

        public Dao<ReminderTime, Integer> getReminderDao() throws SQLException
        {
            if (reminderDao == null)
                reminderDao = this.getDao(ReminderTime.class);
            return reminderDao;
        }

        private Dao<Notification, Integer> notificationDao = null;

        public Dao<Notification, Integer> getNotificationDao() throws SQLException
        {
            if (notificationDao == null)
                notificationDao = this.getDao(Notification.class);
            return notificationDao;
        }
    }

    /**
     * Replaces every entry and tag inside one transaction: clear both tables, re-add the default
     * tags, then insert each entry and recount its hashtags. An exception rolls everything back,
     * so a failed import leaves the old data in place.
     */
    public void updateEntries(List<MoodEntry> entries) throws SQLException
    {
        TransactionManager.callInTransaction(helper.getConnectionSource(),
            new Callable<Void>()
            {
                @Override
                public Void call() throws SQLException
                {
                    helper.getEntryDao().deleteBuilder().delete();
                    helper.getTagDao().deleteBuilder().delete();

                    // Default tags are re-added first with no counts added, so they exist even
                    // when no entry uses them.
                    for (String t : context.getResources().getStringArray(R.array.default_tags))
                        addTag(t);

                    for (MoodEntry e : entries)
                    {
                        helper.getEntryDao().create(e);

                        // Every tag Utils finds in the text gains 1 to its count and the entry's
                        // mood level to its sum.
                        for (String t : Utils.getTags(e.getText()))
                            increaseTagCount(t, e.getMoodLevel());
                    }

                    return null;
                }
            });
    }

    public MoodEntry getEntry(int id) throws SQLException
    {
        return helper.getEntryDao().queryForId(id);
    }

    public void createEntry(final MoodEntry entry) throws SQLException
    {
        helper.getEntryDao().create(entry);
    }

    public void updateEntry(final MoodEntry entry) throws SQLException
    {
        helper.getEntryDao().update(entry);
    }

    public boolean isEntryTableEmpty() throws SQLException
    {
        // queryForFirst fetches at most one row, so emptiness is checked without counting the
        // table.
        return helper.getEntryDao().queryForFirst(helper.getEntryDao().queryBuilder().selectColumns().prepare()) == null;
    }

    public int getEntryCount() throws SQLException
    {
        // countOf returns a long, cut to int here.
        return (int)helper.getEntryDao().countOf();
    }

    public List<MoodEntry> getAllEntry() throws SQLException
    {
        // Sorted newest first by the created column.
        return helper.getEntryDao().queryBuilder()
            .orderBy("created", false)
            .query();
    }

    public List<MoodEntry> getMoodEntryByPeriod(Date startDate, Date endDate)
        throws SQLException
    {
        // SQL BETWEEN includes both endpoints, so entries created exactly at startDate or endDate
        // are returned.
        return helper.getEntryDao().queryBuilder()
            .orderBy("created", false).where()
            .between("created", startDate, endDate)
            .query();
    }

    public List<MoodEntry> getEntryByTag(String tag) throws SQLException
    {
        tag = tag.toLowerCase();
        tag = tag.replace("'", "''");

        // The four patterns match #tag followed by a space, a tab or a newline, or at the very end
        // of the text, so tag work finds #work but not #workout.
        return helper.getEntryDao().queryBuilder()
            .orderBy("created", false)
            .where()
            .like("text", "%#" + tag + " %").or()
            .like("text", "%#" + tag + "\t%").or()
            .like("text", "%#" + tag + "\n%").or()
            .like("text", "%#" + tag).query();
    }

    public List<MoodEntry> getMoodEntryWithPicByTag(String tag) throws SQLException
    {
        Where<MoodEntry, Integer> query = helper.getEntryDao().queryBuilder()
            .orderBy("created", false)
            .where()
            .isNotNull("photoUri")
            .and()
            .isNotNull("thumbUri");

        // With a null tag, every entry that has both a photo and a thumbnail is returned.
        // Otherwise the same four tag patterns as getEntryByTag are added, here bound as SelectArg
        // parameters.
        if (tag!=null)
        {
            tag = tag.toLowerCase();

            query = query.and(query,
                query.like("text", new SelectArg("%#" + tag + " %")).or()
                    .like("text", new SelectArg("%#" + tag + "\t%")).or()
                    .like("text", new SelectArg("%#" + tag + "\n%")).or()
                    .like("text", new SelectArg("%#" + tag)));
        }

        return query.query();
    }

    public List<MoodEntry> getMoodEntryWithPic() throws SQLException
    {
        // Unlike the other entry queries, this one applies no ordering.
        return helper.getEntryDao().queryBuilder()
            .where()
                .isNotNull("photoUri")
                .and()
                .isNotNull("thumbUri")
            .query();
    }

    public List<MoodEntry> getEntryWithPicByMood(final boolean positive) throws SQLException
    {
        Where<MoodEntry, Integer> query =  helper.getEntryDao().queryBuilder()
            .orderBy("created", false)
            .where()
            .isNotNull("photoUri")
            .and()
            .isNotNull("thumbUri");

        // Positive means mood level 4 or lower, otherwise 5 or higher. This is the same split
        // getTagStatByMood uses on averages.
        if (positive)
            query
                .and()
                .le("moodLevel", 4);
        else
            query
                .and()
                .ge("moodLevel", 5);

        return query.query();
    }

    public boolean removeEntry(final MoodEntry entry) throws SQLException
    {
        // True only when exactly one row was deleted.
        return helper.getEntryDao().delete(entry) == 1;
    }

    public void increaseTagCount(String tagStr, int level) throws SQLException
    {
        tagStr = tagStr.toLowerCase();

        List<MoodTag> tagList = helper.getTagDao().queryForEq("tag", tagStr.replace("'", "''"));

        MoodTag tag;

        // The first match is used; if none exists, a new tag row starts from MoodTag's defaults.
        if (tagList.size() > 0)
        {
            tag = tagList.get(0);
        }
        else
        {
            tag = new MoodTag();
            tag.setTag(tagStr);
        }

        // Two uses at levels 3 and 5 give count 2 and sum 8, an average of 4.0 for
        // getTagAverageMood.
        tag.setCount(tag.getCount() + 1);
        tag.setSumMoodLevel(tag.getSumMoodLevel() + level);

        // createOrUpdate inserts the new tag or updates the existing one, so one call covers both
        // cases.
        helper.getTagDao().createOrUpdate(tag);
    }

    public void decreaseTagCount(String tagStr, int level) throws SQLException
    {
        tagStr = tagStr.toLowerCase();

        List<MoodTag> tagList = helper.getTagDao().queryForEq("tag", tagStr.replace("'", "''"));

        // Counts are reduced by the given amounts. A tag that reaches count 0 stays in the table,
        // and getTagStatByMood skips it.
        if (tagList.size() > 0)
        {
            MoodTag tag = tagList.get(0);

            tag.setCount(tag.getCount() - 1);
            tag.setSumMoodLevel(tag.getSumMoodLevel() - level);

            helper.getTagDao().update(tag);
        }
        else
        {
            Log.w("iMoodJournal-" + getClass().getSimpleName(), "cant decrease tag " + tagStr + " count, no such tag");
        }
    }

    public void addTag(String tagStr) throws SQLException
    {
        tagStr = tagStr.toLowerCase();

        List<MoodTag> tagList = helper.getTagDao().queryForEq(
            "tag", tagStr.replace("'", "''"));

        MoodTag tag;

        if (tagList.size() > 0)
        {
            tag = tagList.get(0);
        }
        else
        {
            tag = new MoodTag();
            tag.setTag(tagStr);
        }

        // Ensures the tag row exists without changing its count or sum; an existing row is written
        // back unchanged.
        helper.getTagDao().createOrUpdate(tag);
    }

    public MoodTag getTag(String tag) throws SQLException
    {
        tag = tag.toLowerCase();

        List<MoodTag> tags = helper.getTagDao().queryBuilder()
            .where()
            .eq("tag", tag.replace("'", "''"))
            .query();

        // Returns null when no tag matches.
        return (tags.size() > 0)?tags.get(0):null;
    }

    public List<MoodTag> getTags(String like) throws SQLException
    {
        like = like.toLowerCase();

        // A prefix match, most-used first: wor finds both work and world.
        return helper.getTagDao().queryBuilder()
            .orderBy("count", false)
            .where()
            .like("tag", like.replace("'", "''") + "%")
            .query();
    }

    public List<MoodTag> getAllTags() throws SQLException
    {
        // All tags in ascending alphabetical order, including those with count 0.
        return helper.getTagDao().queryBuilder().orderBy("tag", true).query();
    }

    public float getTagAverageMood(String tagName) throws SQLException
    {
        // A null name is looked up as the empty string instead of throwing.
        tagName = (tagName!=null)?tagName.toLowerCase():"";

        List<MoodTag> allTags = helper.getTagDao().queryBuilder()
            .where()
            .eq("tag", tagName.replace("'", "''"))
            .query();

        // An unknown tag yields 0.0, which no real average of 0 would be told apart from.
        if (allTags.size() == 0)
            return 0.0f;

        // Float division: sum 8 over count 2 gives 4.0, and a row with count 0 gives NaN or
        // infinity, not an exception.
        return (float)allTags.get(0).getSumMoodLevel()/(float)allTags.get(0).getCount();
    }

    public List<MoodTagStat> getTagStatByMood(boolean positive) throws SQLException
    {
        // Tags with count 0 are left out, so neither the division below nor the one in MoodTagStat
        // divides by zero.
        List<MoodTag> allTags = helper.getTagDao().queryBuilder()
            .where()
            .not()
            .eq("count", 0)
            .query();

        List<MoodTagStat> tags = new ArrayList<>();

        for (MoodTag t : allTags)
        {
            float tagAverage = (float)t.getSumMoodLevel() / (float)t.getCount();

            // Averages below 5.0 count as positive. 5.0 and above count as negative, so each tag
            // lands in exactly one list.
            if (positive && tagAverage < 5.0f)
            {
                tags.add(new MoodTagStat(t));
            }
            else if (!positive && tagAverage >= 5.0f)
            {
                tags.add(new MoodTagStat(t));
            }
        }

        // Positive tags keep MoodTagStat's order, highest key first. Negative tags are reversed,
        // lowest key first.
        if (positive)
            Collections.sort(tags);
        else
            Collections.sort(tags, Collections.reverseOrder());

        return tags;
    }

    public ReminderTime updateReminder(ReminderTime reminder) throws SQLException
    {
        // createOrUpdate inserts a reminder whose id is still 0 and updates an existing one; the
        // same object is returned with its id filled after insert.
        helper.getReminderDao().createOrUpdate(reminder);
        return reminder;
    }

    public List<ReminderTime> getReminders() throws SQLException
    {
        return helper.getReminderDao().queryForAll();
    }

    public ReminderTime getReminder(int id) throws SQLException
    {
        return helper.getReminderDao().queryForId(id);
    }

    public void removeReminder(ReminderTime time) throws SQLException
    {
        // Deletes only the reminder row; its Notification rows remain until
        // removeReminderNotifications is given them.
        helper.getReminderDao().delete(time);
    }

    public List<Notification> getNotifications() throws SQLException
    {
        return helper.getNotificationDao().queryForAll();
    }

    public Notification getNotification(int notificationId) throws SQLException
    {
        return helper.getNotificationDao().queryForId(notificationId);
    }

    public Notification updateNotification(Notification notification) throws SQLException
    {
        // Used by upgradeFrom1to2 as well; a new notification is inserted and gets its generated
        // id set on the object.
        helper.getNotificationDao().createOrUpdate(notification);
        return notification;
    }

    public List<Notification> getReminderNotifications(int reminderTimeId) throws SQLException
    {
        // Finds every notification generated from one reminder through the reminderTimeId column.
        return helper.getNotificationDao().queryForEq("reminderTimeId", reminderTimeId);
    }

    public void removeReminderNotifications(List<Notification> notifications) throws SQLException
    {
        // Deletes the whole list in a single DAO call.
        helper.getNotificationDao().delete(notifications);
    }



}
