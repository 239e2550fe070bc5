/*
 * Builds the settings screen: three rows open other screens, one opens a dialog editing the ten
 * mood colours, a text field stores the reminder text on every change, and a list shows the
 * reminders. The reminder list is redrawn from IMoodDataManager after each change; each row's
 * listeners capture that row's ReminderTime, change it in place and pass it to update, which saves
 * it and redraws. A reminder is single-time while its quantity is -1 and repeats over a
 * start-to-end window otherwise; setQuantity switches between the two.
 */
package com.dalvavik.imood.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.ReminderTime;
import com.dalvavik.imood.ui.fragment.EditMoodsColorDialogFragment;
import com.dalvavik.imood.ui.view.NumberPickerDialog;

/**
 * Settings: passcode, backup, export, mood colours, the reminder text and the reminders. Every
 * reminder change goes through IMoodDataManager, so its notifications follow.
 */
public class SettingsActivity extends SecureActivity {

    /**
     * Upper bound of the repeat count offered by the number picker, whose lower bound is 1.
     */
    private static final int MAX_REMINDER_QUANTITY = 10;
    /**
     * End time given to a reminder when it starts repeating over a window.
     */
    private static final int DEFAULT_END_HOUR = 22;

    /**
     * Container that showReminders empties and refills with one row per stored reminder.
     */
    private ViewGroup reminders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.settings_activity);

        startOnClick(R.id.passcode, PasscodeSettingsActivity.class);
        startOnClick(R.id.backup, BackupActivity.class);
        startOnClick(R.id.export, ExportActivity.class);

        findViewById(R.id.colors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IMoodDataManager dataManager = IMoodDataManager.getInstance(SettingsActivity.this);
                // One slot per mood level 0 to 9, read from the data manager when the dialog
                // opens, so the dialog starts from the stored colours.
                int[] colors = new int[10];
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = dataManager.getMoodColor(i);
                }
                EditMoodsColorDialogFragment dialog = new EditMoodsColorDialogFragment();
                dialog.setColors(colors);
                dialog.setOnColorChangedListener(new EditMoodsColorDialogFragment.OnColorChangedListener() {
                    // Writes every colour back by level index, whether or not it changed.
                    @Override
                    public void onColorsChanged(int[] colors) {
                        for (int i = 0; i < colors.length; i++) {
                            dataManager.setMoodColor(i, colors[i]);
                        }
                    }
                });
                // The tag must match the one looked up below, or a re-created screen would not
                // find the restored dialog.
                dialog.show(getSupportFragmentManager(), "fragment_colors_dialog");
            }
        });
        // A colours dialog brought back by re-creation has lost its colours and listener, so it
        // opens anew.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("fragment_colors_dialog");
        if (restored != null) {
            // commitNow removes the stale dialog at once, before performClick shows a fresh one
            // under the same tag, so the old and new dialogs are not both shown.
            getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
            findViewById(R.id.colors).performClick();
        }

        EditText reminderText = (EditText) findViewById(R.id.reminder_text);
        // The stored text is filled in before the watcher is added, so this initial setText does
        // not write it back.
        reminderText.setText(IMoodDataManager.getInstance(this).getReminderText());
        reminderText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke saves the whole current text, not just the change.
                IMoodDataManager.getInstance(SettingsActivity.this).setReminderText(s.toString());
            }
        });

        reminders = (ViewGroup) findViewById(R.id.reminders);
        findViewById(R.id.add_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New reminders default to the system's notification sound, kept as a URI string.
                String sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                // The new reminder is not saved yet: it reaches updateReminder only if the
                // start-time dialog is confirmed, and cancelling the dialog discards it.
                pickTime(new ReminderTime(null, 12, 0, -1, -1, -1, false, sound, true), true);
            }
        });
        showReminders();
    }

    private void startOnClick(int viewId, final Class<?> activity) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, activity));
            }
        });
    }

    private void showReminders() {
        // Old rows are removed first, so every call rebuilds the list from the manager without
        // duplicating rows.
        reminders.removeAllViews();
        for (final ReminderTime reminder : IMoodDataManager.getInstance(this).getReminders()) {
            View row = View.inflate(this, R.layout.reminder_item, null);
            // A quantity of -1 marks a single-time reminder; any other value means it repeats over
            // a window.
            boolean window = reminder.getQuantity() != -1;

            CompoundButton toggle = (CompoundButton) row.findViewById(R.id.toggle);
            // The checked state is set before the listener is attached, so drawing the row does
            // not trigger a save.
            toggle.setChecked(reminder.isEnable());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    reminder.setEnable(isChecked);
                    update(reminder);
                }
            });

            TextView start = (TextView) row.findViewById(R.id.start);
            start.setText(formatTime(reminder.getHourOfDayStart(), reminder.getMinuteStart()));
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(reminder, true);
                }
            });

            TextView end = (TextView) row.findViewById(R.id.end);
            // Only windows show an end time; a single-time reminder keeps its end hidden, so its
            // end cannot be tapped.
            end.setVisibility(window ? View.VISIBLE : View.GONE);
            end.setText(formatTime(reminder.getHourOfDayEnd(), reminder.getMinuteEnd()));
            end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(reminder, false);
                }
            });

            TextView count = (TextView) row.findViewById(R.id.count);
            // A single-time reminder is shown as once: quantity -1 gives the count 1.
            count.setText(getString(R.string.reminder_times, window ? reminder.getQuantity() : 1));
            count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker offers 1 to MAX_REMINDER_QUANTITY and starts at the current
                    // count, with max turning -1 into 1.
                    new NumberPickerDialog(SettingsActivity.this, new NumberPickerDialog.OnNumberSetListener() {
                        @Override
                        public void onNumberSet(int number) {
                            setQuantity(reminder, number);
                            update(reminder);
                        }
                    }, 1, MAX_REMINDER_QUANTITY, Math.max(reminder.getQuantity(), 1)).show();
                }
            });

            row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMoodDataManager.getInstance(SettingsActivity.this).removeReminder(reminder);
                    showReminders();
                }
            });
            reminders.addView(row);
        }
    }

    /**
     * One notification is a single-time reminder at the start time. More repeat over the window
     * from the start to the end time.
     */
    private void setQuantity(ReminderTime reminder, int number) {
        // Example: a single-time reminder set to 3 gets the end 22:00 and quantity 3; setting 5 on
        // it later keeps that end and changes only the quantity; setting 1 returns it to quantity
        // -1 with end hour and minute -1.
        if (number <= 1) {
            reminder.setQuantity(-1);
            reminder.setHourOfDayEnd(-1);
            reminder.setMinuteEnd(-1);
        } else {
            if (reminder.getQuantity() == -1) {
                reminder.setHourOfDayEnd(DEFAULT_END_HOUR);
                reminder.setMinuteEnd(0);
            }
            reminder.setQuantity(number);
        }
    }

    private void pickTime(final ReminderTime reminder, final boolean startTime) {
        // The dialog starts at the side being edited: the start time, or the end time of a window.
        int hour = startTime ? reminder.getHourOfDayStart() : reminder.getHourOfDayEnd();
        int minute = startTime ? reminder.getMinuteStart() : reminder.getMinuteEnd();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (startTime) {
                    reminder.setHourOfDayStart(hourOfDay);
                    reminder.setMinuteStart(minute);
                } else {
                    reminder.setHourOfDayEnd(hourOfDay);
                    reminder.setMinuteEnd(minute);
                }
                // Both sides save through update, which also redraws the list so the row shows the
                // new time.
                update(reminder);
            }
        }, hour, minute, android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    private void update(ReminderTime reminder) {
        // Saving comes before redrawing because showReminders reloads the reminders from the
        // manager, not from the changed object.
        IMoodDataManager.getInstance(this).updateReminder(reminder);
        showReminders();
    }

    private static String formatTime(int hour, int minute) {
        // Hours are not padded and minutes are padded to two digits, so 9 and 5 give 9:05.
        return String.format("%d:%02d", hour, minute);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
