/*
 * Serves as the app's single access point for mood journal data, combining a database for entries,
 * tags, reminders and notifications with one private SharedPreferences file for settings. Entry
 * edits and deletions keep per-mood tag counts in step by removing the old text's tags before
 * adding the new ones, and they delete photo and thumbnail files that are replaced or orphaned.
 * Reminder updates compare the stored and new schedules and then cancel, regenerate and reschedule
 * notification rows. Display values such as mood colors, mood names and reminder text are read
 * lazily and cached in fields, and their setters update both the preference and the cache.
 * Database failures are logged and turned into fallback returns instead of being thrown.
 */
package com.dalvavik.imood.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.data.data.MoodTagStat;
import com.dalvavik.imood.data.data.Notification;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.data.database.IMoodDatabase;
import com.dalvavik.imood.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IMoodDataManager {
	
	/**
	 * Volatile so that a thread seeing a non-null value in the unsynchronized first check also
	 * sees a fully built object.
	 */
	private static volatile IMoodDataManager instance;
	private static final Object mutex = new Object();
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	private IMoodDatabase database;
	private Context context;
	private static final String IMOOD_SHARED_PREFERENCES = "iMoodPreferences";
	private static final String PREFERENCES_FIRST_LOAD = "FirstLoad";
	private static final String PREFERENCES_PASSCODE = "passcode";
	private static final String PREFERENCES_REMINDER_TEXT = "reminderText";
	private static final String PREFERENCES_REMINDER_SOUND = "reminderSound";
	private static final String PREFERENCES_DROPBOX_KEY = "dropboxTokenKey";
	private static final String PREFERENCES_VIEWED_ON_MARKET = "viewedOnMarket";
	private static final String PREFERENCES_LAST_SHOW_DIALOG_COUNT = "lastShowDialogCount";
	private static final String PREFERENCES_LOG_IN = "logIn";
	private static final String PREFERENCES_DROPBOX_ACCOUNT = "dropboxAccount";
	/**
	 * Lazily filled cache of the ten mood colors, indexed 0 to 9, or null until getMoodColor first
	 * runs.
	 */
	private Vector<Integer> moodColors;
	private Vector<String> moodStrings;
	/**
	 * Cached reminder text, or null until getReminderText reads it.
	 */
	private String reminderText;
	
	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops a second thread that was waiting on the lock from building another one.
	 * Later calls ignore their context argument.
	 */
	public static IMoodDataManager getInstance(Context context) {
	   if (instance == null) {
			synchronized (mutex) {
				if(instance == null) {
					// Only the application context is kept, so the long-lived singleton does not
					// hold on to the caller's activity.
					instance = new IMoodDataManager(context.getApplicationContext());
				}
			}
		}
		return instance; 
	}
	
	private IMoodDataManager(Context context) {
		this.context = context;
		this.database = IMoodDatabase.getInstance(context);
	}
	
	/**
	 * Defaults to true, so a fresh install reports a first load until setFirstLoad(false) is
	 * stored.
	 */
	public boolean isFirstLoad() {
		return this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREFERENCES_FIRST_LOAD, true);
	}
	
	public void setFirstLoad(boolean isFirstLoad) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFERENCES_FIRST_LOAD, isFirstLoad).commit();
	}
	
	/**
	 * Only the presence of the key matters, so a passcode counts as enabled for as long as
	 * setPasscode has stored any non-null value.
	 */
	public boolean isPasscodeEnabled() {
		return this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(PREFERENCES_PASSCODE);
	}
	
	public boolean checkPasscode(String passcode) {
		String savedPasscode = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_PASSCODE, null);
		// passcode must be non-null. When no passcode is saved, savedPasscode is null and the
		// result is false.
		return passcode.equals(savedPasscode);
	}
	
	/**
	 * A null argument removes the key, which turns isPasscodeEnabled false and makes isLogIn true.
	 */
	public void setPasscode(String passcode) {
		if (passcode != null) {
			SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
			editor.putString(PREFERENCES_PASSCODE, passcode).commit();
		} else {
			SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
			editor.remove(PREFERENCES_PASSCODE).commit();
		}
	}
	
	/**
	 * Returns the pictures folder under the app's directory on external storage, creating it if
	 * needed, or null when it is missing and cannot be created.
	 */
	public File getImageDirPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + this.context.getPackageName() + "/pictures");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("iMoodJournal-" + this.getClass().getSimpleName(), "failed to create directory");
				return null;
			}
		}
		return dir;
	}
	
	/**
	 * Same scheme as getImageDirPath, but for a temp folder.
	 */
	public File getTempDirPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + this.context.getPackageName() + "/temp");	
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("iMoodJournal-" + this.getClass().getSimpleName(), "failed to create directory");
				return null;
			}
		}
		return dir;
	}
	
	public boolean updateEntries(List<MoodEntry> entries) {
		try {
			database.updateEntries(entries);
			return true;
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns null both when no entry has this id and when the query fails, and editMoodEntry
	 * treats either case as "create new".
	 */
	public MoodEntry getMoodEntry(int entryId) {
		MoodEntry entry = null;
		try {
			entry = database.getEntry(entryId);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return entry;
	}
	
	/**
	 * Edits the entry with entryId. When no entry matches, a new one is created
	 * instead. message must be non-null, because its tags and length are read.
	 */
	public void editMoodEntry(int entryId, int moodLevel, String message, String photoUri, String thumbUri, Date date) {
		MoodEntry entry = getMoodEntry(entryId);  
		
		if (entry != null) {
			// The old file is deleted only when both URIs are set and they differ. Passing a null
			// URI keeps the old file on disk while the entry's URI is still cleared below.
			if (photoUri != null && entry.getPhotoUri() != null && !photoUri.equals(entry.getPhotoUri())) {
				new File(Uri.parse(entry.getPhotoUri()).getPath()).delete();
			}
			if (thumbUri != null && entry.getThumbUri() != null && !thumbUri.equals(entry.getThumbUri())) {
				new File(Uri.parse(entry.getThumbUri()).getPath()).delete();
			}
			
			// Old tags must be removed under the old mood before the mood changes. For example, an
			// entry tagged work at mood 3 edited to a text tagged home at mood 7 decrements work
			// for mood 3 and increments home for mood 7.
			removeTags(Utils.getTags(entry.getText()), entry.getMoodLevel());
			entry.setMoodLevel(moodLevel);
			entry.setCreated(date);
			// created takes the caller's date, while edited always records the current moment.
			entry.setEdited(new Date());
			addTags(Utils.getTags(message), entry.getMoodLevel());
			entry.setText(message);
			entry.setPhotoUri(photoUri);
			entry.setThumbUri(thumbUri);
			
			// Tag counts have already been changed above, so if this update fails, the counts
			// reflect the new text while the stored entry keeps the old one.
			try {
				database.updateEntry(entry);
			} catch (SQLException e) {
				Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
			}
			trackFlurryEvent("RecordEdited");
		} else {
			entry = new MoodEntry();
			entry.setCreated(date);
			entry.setMoodLevel(moodLevel);
			List<String> tags = Utils.getTags(message);
			addTags(tags, moodLevel);
			entry.setText(message);
			entry.setPhotoUri(photoUri);
			entry.setThumbUri(thumbUri);
			
			try {
				database.createEntry(entry);
			} catch (SQLException e) {
				Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
			}
			
			Map<String, String> flurryArguments = new HashMap<String, String>();
			flurryArguments.put("CommentLength", Utils.getLengthString(message.length()));
			// Mood levels are reported inverted. For example, moodLevel 3 is sent as "7".
			flurryArguments.put("MoodLevel", String.valueOf(10 - moodLevel));
			flurryArguments.put("WithPhoto", photoUri != null ? "Yes" : "No");
			flurryArguments.put("WithTags", tags.size() != 0 ? "Yes" : "No");
			
			trackFlurryEvent("RecordCreated", flurryArguments);
		}
	}
	
	/**
	 * Returns 0 when the query fails, the same as an empty table.
	 */
	public int getMoodEntryCount() {
		try {
			return database.getEntryCount();
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return 0;
	}
	
	/**
	 * Returns null rather than an empty list when the query fails, as do the other entry list
	 * getters below.
	 */
	public List<MoodEntry> getAllMoodEntry() {
		List<MoodEntry> moodEntries = null;
		try {
			moodEntries = database.getAllEntry();
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return moodEntries;
	}
	
	public List<MoodEntry> getMoodEntryByPeriod(Date startDate, Date endDate) {
		List<MoodEntry> moodEntries = null;
		try {
			moodEntries = database.getMoodEntryByPeriod(startDate, endDate);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return moodEntries;
	}
	
	public List<MoodEntry> getMoodEntryWithPicByTag(String tag) {
		List<MoodEntry> moodEntries = null;
		try {
			moodEntries = database.getMoodEntryWithPicByTag(tag);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return moodEntries;
	}
	
	public List<MoodEntry> getMoodEntryByTag(String tag) {
		List<MoodEntry> moodEntries = null;
		try {
			moodEntries = database.getEntryByTag(tag);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return moodEntries;
	}
	
	public List<MoodEntry> getMoodEntryWithPicByMood(boolean positive) {
		List<MoodEntry> moodEntries = null;
		try {
			moodEntries = database.getEntryWithPicByMood(positive);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return moodEntries;
	}
	
	/**
	 * Tag counts are decremented and files deleted only after the database reports the row
	 * removed. A false result or a SQLException leaves them untouched.
	 */
	public boolean removeEntry(MoodEntry entry) {
		boolean result = false;
		try {
			result = database.removeEntry(entry);
			if (result) {
				trackFlurryEvent("RecordDeleted");
				removeTags(Utils.getTags(entry.getText()), entry.getMoodLevel());
				if (entry.getPhotoUri() != null) {
					File photo = new File(Uri.parse(entry.getPhotoUri()).getPath()); 
					photo.delete();
				}
				if (entry.getThumbUri() != null) {
					File thumb = new File(Uri.parse(entry.getThumbUri()).getPath());
					thumb.delete();
				}
			}
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns true on failure, so a broken database looks empty to callers.
	 */
	public boolean isNoEntry() {
		try {
			return database.isEntryTableEmpty();
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		
		return true;
	}

	/**
	 * Lists two files per entry, thumbnail first and then photo. Both URIs are parsed, so each
	 * entry returned must have both set. Returns null on a query failure.
	 */
	public List<File> getPictureFiles() {
		try {
			List<MoodEntry> entries = database.getMoodEntryWithPic();
			List<File> files = new ArrayList<File>();
			for (MoodEntry entry : entries) {
				files.add(new File(Uri.parse(entry.getThumbUri()).getPath()));
				files.add(new File(Uri.parse(entry.getPhotoUri()).getPath()));
			}
			return files;
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return null;
	}

	public MoodTag getTag(String tagName) {
		try {
			return database.getTag(tagName);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	/**
	 * Unlike getTag and getAllTags, a failure yields an empty list instead of null.
	 */
	public List<MoodTag> getTagsStartsWith(String query) {
		try {
			return database.getTags(query);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return new ArrayList<MoodTag>();
	}
	
	/**
	 * Increments each tag's count for the given mood. A SQLException ends the loop, so tags after
	 * the failing one are not counted.
	 */
	private void addTags(List<String> tags, int mood) {
		try {
			for (String tag : tags) {
				database.increaseTagCount(tag, mood);
			}
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Adds tags with no mood attached, through a different database call from the private
	 * overload. It stops at the first failure in the same way.
	 */
	public void addTags(List<String> tags) {
		try {
			for (String tag : tags) {
				database.addTag(tag);
			}
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Mirror of the private addTags. It must be called with the same tag list and mood that were
	 * added, or the counts drift.
	 */
	private void removeTags(List<String> tags, int mood) {
		try {
			for (String tag : tags) {
				database.decreaseTagCount(tag, mood);
			}
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
	
	public float getTagAverageMood(String tag) {
		try {
			return database.getTagAverageMood(tag);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		// 0 is also returned on failure, so it cannot be told apart from a real average of 0.
		return 0F;
	}
	
	public List<MoodTagStat> getTagStatByMood(boolean positive) {
		try {
			return database.getTagStatByMood(positive);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	public List<MoodTag> getAllTags() {
		try {
			return database.getAllTags();
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		
		return null;
	}

	/**
	 * id must be 0 to 9, or Vector.get throws ArrayIndexOutOfBoundsException. On the first call
	 * all ten colors are loaded, each from the preference mood_color_i if present, else from the
	 * color resource named mood_i.
	 */
	public int getMoodColor(int id) {
		if (moodColors == null) {
			moodColors = new Vector<Integer>();
			// setSize fills ten null slots, so set can write to any index from 0 to 9.
			moodColors.setSize(10);
			
			Resources res = this.context.getResources();
			SharedPreferences preferences = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			
			for (int i=0; i<10; i++) {
				moodColors.set(i, preferences.getInt("mood_color_" + i, res.getColor(res.getIdentifier("mood_" + i, "color", this.context.getPackageName()))));
			}
		}
		
		return moodColors.get(id);
	}
	
	/**
	 * The cache is only built in getMoodColor, so that method must have run at least once before
	 * this one. The preference is written first, so the value survives even if the in-memory cache
	 * is later rebuilt.
	 */
	public void setMoodColor(int id, int color) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putInt("mood_color_" + id, color).commit();
		moodColors.set(id, color);
	}
	
	/**
	 * Same loading scheme as getMoodColor, with preference key mood_i falling back to the string
	 * resource mood_i. The preference key and the resource name coincide, but they live in
	 * separate stores.
	 */
	public String getMoodString(int id) {
		if (moodStrings == null) {
			moodStrings = new Vector<String>();
			moodStrings.setSize(10);
			
			Resources res = this.context.getResources();
			SharedPreferences preferences = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			
			for (int i=0; i<10; i++) {
				moodStrings.set(i, preferences.getString("mood_" + i, res.getString(res.getIdentifier("mood_" + i, "string", this.context.getPackageName()))));
			}
		}
		
		return moodStrings.get(id);
	}
	
	/**
	 * As with setMoodColor, getMoodString must have filled the cache first.
	 */
	public void setMoodString(int id, String string) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString("mood_" + id, string).commit();
		moodStrings.set(id, string);
	}
	
	/**
	 * The default notification text is used only while no custom text is stored, and whichever
	 * value is read is cached for later calls.
	 */
	public String getReminderText() {
		if (reminderText == null) {
			reminderText = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_REMINDER_TEXT, this.context.getResources().getString(R.string.default_notification_text));
		}
		return reminderText;
	}
	
	public void setReminderText(String text) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PREFERENCES_REMINDER_TEXT, text).commit();
		reminderText = text;
	}

	/**
	 * Saves the reminder, makes sure its notification rows and alarms match the saved schedule,
	 * and returns the reminder's id, or null on a database failure.
	 */
	public Integer updateReminder(ReminderTime timer) {
		try {
			ReminderTime oldTimer = null;
			// An id of 0 skips the lookup, so oldTimer stays null and hasChanged stays true, and a
			// new reminder always gets fresh notifications.
			if (timer.getId() != 0) {
				oldTimer = database.getReminder(timer.getId());
			}
			ReminderTime newTimer = database.updateReminder(timer);
			boolean hasChanged = true;
			// Only the schedule fields are compared. A change to sound alone, for example, leaves
			// hasChanged false, so existing notifications keep their old settings.
			if (oldTimer != null 
					&& oldTimer.getHourOfDayStart() == newTimer.getHourOfDayStart()
					&& oldTimer.getMinuteStart() == newTimer.getMinuteStart()
					&& oldTimer.getHourOfDayEnd() == newTimer.getHourOfDayEnd()
					&& oldTimer.getMinuteEnd() == newTimer.getMinuteEnd()
					&& oldTimer.getQuantity() == newTimer.getQuantity()
					&& oldTimer.isRandom() == newTimer.isRandom()) {
				hasChanged = false;
			}
			List<Notification> notifications = database.getReminderNotifications(newTimer.getId());
			
			// drop scheduled notifications when the reminder is disabled or its schedule changed
			if (!newTimer.isEnable() || hasChanged) {
				if (notifications.size() > 0) {
					for (Notification notification : notifications) {
						Utils.cancelNotification(this.context, notification);
					}
					database.removeReminderNotifications(notifications);
				}
				// After clearing, the empty list makes the next block regenerate notifications
				// when the reminder is enabled.
				notifications = new ArrayList<Notification>();
			}
			
			// When the schedule is unchanged and notifications already exist, nothing is
			// regenerated. When none exist, for example after they were cleared elsewhere, they
			// are rebuilt here.
			if (newTimer.isEnable() && notifications.size() == 0) {
				// A quantity of -1 means one notification at the start time. Otherwise quantity
				// notifications are spread between start and end, either evenly or at random
				// times.
				if (newTimer.getQuantity() == -1) {
					notifications.add(Utils.generateSingleNotification(newTimer.getHourOfDayStart(), newTimer.getMinuteStart(), newTimer.getSound()));
				} else if (!newTimer.isRandom()) {
					notifications.addAll(Utils.generatePeriodNotification(newTimer.getHourOfDayStart(), newTimer.getMinuteStart(), newTimer.getHourOfDayEnd(), newTimer.getMinuteEnd(), newTimer.getQuantity(), newTimer.getSound()));
				} else {
					notifications.addAll(Utils.generateRandomNotification(newTimer.getHourOfDayStart(), newTimer.getMinuteStart(), newTimer.getHourOfDayEnd(), newTimer.getMinuteEnd(), newTimer.getQuantity(), newTimer.getSound()));
				}
				for (Notification notification : notifications) {
					notification.setReminderTimeId(newTimer.getId());
					// Passing false for sticky lets each generated time that is already past roll
					// forward to its next occurrence before it is stored and scheduled.
					updateNotification(notification, false);
				}
			}
			return newTimer.getId();
			
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		
		return null;
	}
	
	public List<ReminderTime> getReminders() {
		try {
			List<ReminderTime> reminders = database.getReminders();
			// Sorting uses ReminderTime's own natural ordering.
			Collections.sort(reminders);
			return reminders;
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return new ArrayList<ReminderTime>();
	}
	
	public ReminderTime getReminder(int id) {
		try {
			return database.getReminder(id);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	/**
	 * Alarms are cancelled before their rows are deleted, and the reminder itself is removed last.
	 */
	public void removeReminder(ReminderTime reminder) {
		try {
			List<Notification> notifications = database.getReminderNotifications(reminder.getId());
			for (Notification notification : notifications) {
				Utils.cancelNotification(this.context, notification);
			}
			database.removeReminderNotifications(notifications);
			database.removeReminder(reminder);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	public List<Notification> getNotifications() {
		try {
			return database.getNotifications();
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return new ArrayList<Notification>();
	}
	
	public Notification getNotification(int id) {
		try {
			return database.getNotification(id);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	/**
	 * Normalises the notification's time to a future occurrence, saves it and schedules it. Parse
	 * or database errors are logged, and the notification is then neither saved nor scheduled.
	 */
	public void updateNotification(Notification notification, boolean sticky) {
		try {
			// The 5 second margin keeps a time falling in the next few seconds from being treated
			// as still upcoming.
			Date now = new Date(System.currentTimeMillis() + 5000);
			Calendar calendar = Calendar.getInstance();
			long date = Notification.dateFormat.parse(notification.getTime()).getTime();
			// The parsed time is stored first, so a sticky past notification keeps it unchanged.
			notification.setTimestamp(date);
			// A past, non-sticky time rolls forward one day at a time until it is no longer before
			// now. For example, if now is 10:00 and the stored time is 09:00 two days ago, it
			// becomes 09:00 tomorrow. A sticky past time skips both blocks and is saved and
			// scheduled at its stored time, read in the time zone now in force.
			if (date < now.getTime() && !sticky) {
				calendar.setTimeInMillis(date);
				while (calendar.getTime().before(now)) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
				date = calendar.getTimeInMillis();
			}
			
			// move the notification to its first occurrence after now
			if (date >= now.getTime()) {
				calendar.setTimeInMillis(date);
				while (calendar.getTime().after(now)) {
					calendar.add(Calendar.DAY_OF_YEAR, -1);
				}
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				long time = calendar.getTimeInMillis();			
				
				notification.setTimestamp(time);
				// The formatted time is updated along with the timestamp, so a later parse starts
				// from the moved value.
				notification.setTime(Notification.dateFormat.format(time));
			}
			database.updateNotification(notification);
			Utils.setupNotification(this.context, notification);
		} catch (SQLException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
	
	public void setLogIn(boolean logIn) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFERENCES_LOG_IN, logIn).commit();
	}
	
	public boolean isLogIn() {
		// True when the logged-in flag is set, and always true when no passcode is stored.
		return this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREFERENCES_LOG_IN, false) || !isPasscodeEnabled();
	}
	
	public void storeDropboxTokenKey(String tokenKey) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PREFERENCES_DROPBOX_KEY, tokenKey);
		editor.commit();
	}
	
	/**
	 * A blank or whitespace-only key is reported as null, the same as a missing one.
	 */
	public String getDropboxTokenKey() {
		String key = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_DROPBOX_KEY, null);
		if (key != null && key.trim().length() > 0) {
			return key;
		}
		return null;
	}
	
	public void saveDropboxAccountName(String account) {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PREFERENCES_DROPBOX_ACCOUNT, account).commit();
	}

	public String getDropboxAccountName() {
		return this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_DROPBOX_ACCOUNT, null);
	}
	
	/**
	 * Both keys are removed in a single commit, so account and token are cleared together.
	 */
	public void resetDropbox() {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.remove(PREFERENCES_DROPBOX_ACCOUNT);
		editor.remove(PREFERENCES_DROPBOX_KEY);
		editor.commit();
	}

	public void setViewedOnMarket() {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFERENCES_VIEWED_ON_MARKET, true).commit();
	}
	
	public boolean isViewedOnMarket() {
		return this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREFERENCES_VIEWED_ON_MARKET, false);
	}

	/**
	 * Stores count and returns the previous value, which is 0 if none was stored. The read and the
	 * write are separate steps, with no lock between them.
	 */
	public int swapLastRateDialogCount(int count) {
		int oldVal = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(PREFERENCES_LAST_SHOW_DIALOG_COUNT, 0);
		SharedPreferences.Editor editor = this.context.getSharedPreferences(IMOOD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFERENCES_LAST_SHOW_DIALOG_COUNT, count).commit();
		return oldVal;
	}
	
	public void startFlurrySession() {
	}
	
	public void endFlurrySession() {
	}

	public void trackFlurryEvent(String eventName) {
	}
	
	public void trackFlurryEvent(String eventName, Pair<String,String> param) {
	}
	
	public void trackFlurryEvent(String eventName, Map<String,String> params) {
	}
	

}
