/*
 * Shows the history list filtered to one tag passed in the intent, under an action bar that shows
 * the tag and its score and is tinted by its average mood. The fragment is added once, with the
 * tag as its argument. The bar is rebuilt on every resume so it reflects entries that changed
 * while the screen was away.
 */
package com.dalvavik.imood.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.fragment.HistoryFragment;
import com.dalvavik.imood.utils.Utils;

public class EntryByTagActivity extends SecureActivity {

    public static final String TAG_KEY = "tag";

    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tag = getIntent().getStringExtra(TAG_KEY);

        setContentView(R.layout.entry_by_tag_activity);

        // On recreation the fragment manager restores the fragment with its arguments, so adding
        // it again would stack a second copy.
        if(savedInstanceState == null) {
            Fragment historyFragment = new HistoryFragment();
            Bundle args = new Bundle();
            args.putString(TAG_KEY, tag);
            historyFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, historyFragment, "history").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        float averageMood = IMoodDataManager.getInstance(this).getTagAverageMood(tag);
        initActionBar(tag, averageMood);
    }

    private void initActionBar(String tag, float averageMood) {
        // The title shows the average inverted on a ten scale, so an average of 3.0 for tag "work"
        // gives "#work 7.0 ".
        getSupportActionBar().setTitle(String.format("#%s %.1f ", tag, 10 - averageMood));
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new RectShape());
        // The SRC colour filter replaces the rectangle's paint with the mood colour that Utils
        // returns for the raw average, which gives a solid bar background.
        drawable.setColorFilter(new PorterDuffColorFilter(Utils.getMoodColor(this, averageMood), PorterDuff.Mode.SRC));
        getSupportActionBar().setBackgroundDrawable(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }
}
