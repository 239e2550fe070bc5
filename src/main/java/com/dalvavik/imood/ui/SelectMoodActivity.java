/*
 * Lets the user pick a new mood level for an existing entry and hands it to EditEntryActivity. The
 * entry is loaded only to preselect its current level; nothing is saved here, because the chosen
 * level travels to the editor as an extra alongside the entry id.
 */
package com.dalvavik.imood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.ui.view.CaptureView;

/**
 * Chooses a new mood for the entry given by the extra "entryId", then opens it in
 * EditEntryActivity with that mood.
 */
public class SelectMoodActivity extends SecureActivity {

    public static final String ENTRY_ID_KEY = "entryId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields -1; when no entry comes back for the id, the screen closes before
        // any layout is set.
        final int entryId = getIntent().getIntExtra(ENTRY_ID_KEY, -1);
        MoodEntry entry = IMoodDataManager.getInstance(this).getMoodEntry(entryId);
        if (entry == null) {
            finish();
            return;
        }

        setContentView(R.layout.capture_fragment);

        CaptureView capture = (CaptureView) findViewById(R.id.capture);
        capture.setSelectedMoodLevel(entry.getMoodLevel());
        capture.setOnCaptureClickListener(new CaptureView.OnCaptureClickListener() {
            @Override
            public void onCaptureClicked(int moodLevel) {
                // The editor receives both the entry id and the picked level, and the entry itself
                // is left unchanged here.
                startActivity(new Intent(SelectMoodActivity.this, EditEntryActivity.class)
                        .putExtra(EditEntryActivity.ENTRY_ID_KEY, entryId)
                        .putExtra(EditEntryActivity.MOOD_LEVEL_KEY, moodLevel));
                // Finishing here keeps this chooser off the back stack, so backing out of the
                // editor skips it.
                finish();
            }
        });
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
