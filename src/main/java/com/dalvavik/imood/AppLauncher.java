/*
 * Shows a splash screen while a background task seeds default reminders and tags on first load,
 * then opens HomeActivity. onCreate passes false to setLogIn, shows the splash layout and starts
 * the task. The task keeps the splash up for at least SPLASH_TIME milliseconds, counted from
 * onPreExecute. If the activity pauses first, the task is cancelled, and onCancelled closes the
 * launcher instead of opening the home screen. onStart and onStop open and close the analytics
 * session.
 */
package com.dalvavik.imood;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.ui.HomeActivity;

import java.util.Arrays;
import java.util.List;

public class AppLauncher extends AppCompatActivity {
    private LoadAppTask task;
    /**
     * Minimum time the splash stays visible, in milliseconds.
     */
    private final static long SPLASH_TIME = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IMoodDataManager dataManager = IMoodDataManager.getInstance(this);
        dataManager.setLogIn(false);

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setContentView(R.layout.splash);

        task = new LoadAppTask(this);
        task.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(task != null) {
            task.cancel(true);
        }
    }

    private class LoadAppTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private long startTime;

        private LoadAppTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread before the background work starts, so any time spent seeding
            // counts toward the splash time.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params) {
            IMoodDataManager dataManager = IMoodDataManager.getInstance(context);
            if(dataManager.isFirstLoad()) {
                // Reminders are seeded only when none exist yet, so a first load never adds
                // duplicates.
                if(dataManager.getReminders().size() == 0) {
                    String[] defaultReminders = context.getResources().getStringArray(R.array.default_reminder);
                    String[] defaultReminderEnable = context.getResources().getStringArray(R.array.default_reminder_enable);

                    // The two arrays pair up by index. A length mismatch is only logged, and the
                    // loop stops at the shorter array.
                    if(defaultReminders.length != defaultReminderEnable.length) {
                        Log.w("iMoogJournal", "invalid default reminders res");
                    }

                    for(int i = 0; i < defaultReminders.length && i < defaultReminderEnable.length; i++) {
                        String defaultReminder = defaultReminders[i];
                        String sDefaultReminderEnable = defaultReminderEnable[i];
                        // An entry such as "8:30" splits into "8" and "30", which are parsed as
                        // the two integer fields. An entry with no colon or with a non-number
                        // throws, and the catch below skips just that entry.
                        String[] values = defaultReminder.split(":");
                        try {
                            ReminderTime reminder = new ReminderTime(0, Integer.parseInt(values[0]), Integer.parseInt(values[1]), -1, -1, -1, false, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
                                            Boolean.parseBoolean(sDefaultReminderEnable));
                            dataManager.updateReminder(reminder);
                        } catch (Exception e) {
                            Log.w("iMoogJournal", e.getLocalizedMessage(), e);
                        }
                    }
                }
                // Tags are checked on their own, so they are seeded even when reminders already
                // existed.
                if(dataManager.getAllTags().size() == 0) {
                    List<String> tagsList = Arrays.asList(context.getResources().getStringArray(R.array.default_tags));
                    dataManager.addTags(tagsList);
                }
            }
            // If seeding took 200 ms, this sleeps the remaining 300 ms. If it took 500 ms or more,
            // there is no sleep.
            long sleep = SPLASH_TIME - (System.currentTimeMillis() - startTime);
            if(sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancellation onPostExecute does not run, so the launcher closes without
            // starting HomeActivity.
            finish();
        }

        @Override
        protected void onPostExecute(Void n) {
            super.onPostExecute(n);

            startActivity(new Intent(AppLauncher.this, HomeActivity.class));
            // Finishing the launcher keeps the splash out of the back stack behind the home
            // screen.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the end call in onStop, so a session spans the time the activity is visible.
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }
}
