/*
 * Starts the app as on a first launch and checks what the first start sets up: default reminders
 * and tags from the resources, the home screen left open with the tutorial started for a result,
 * and the first-load flag.
 */
package com.dalvavik.imood;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.TutorialActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLauncherTest extends AppTest {

    @Test
    public void firstStartOpensHomeWithDefaultRemindersAndTags() {
        HomeActivity home = startApp();
        IMoodDataManager data = IMoodDataManager.getInstance(home);

        String[] times = home.getResources().getStringArray(R.array.default_reminder);
        String[] enabled = home.getResources().getStringArray(R.array.default_reminder_enable);
        List<ReminderTime> reminders = data.getReminders();
        assertEquals(times.length, reminders.size());
        for (int i = 0; i < times.length; i++) {
            ReminderTime reminder = reminders.get(i);
            // Rebuilds each reminder's start as the hour and a zero-padded minute to match the
            // resource strings, so hour 9 and minute 0 give 9:00.
            assertEquals(times[i], reminder.getHourOfDayStart() + ":" + String.format("%02d", reminder.getMinuteStart()));
            assertEquals(Boolean.valueOf(enabled[i]), reminder.isEnable());
            // Every default reminder is single-time, marked by quantity -1.
            assertEquals(-1, reminder.getQuantity());
        }
        assertEquals(home.getResources().getStringArray(R.array.default_tags).length, data.getAllTags().size());
        assertFalse(home.isFinishing());
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(data.isFirstLoad());
    }
}
