/*
 * Hosts three main tabs, capture, history and summary, each a fragment kept in a map and tagged by
 * its index so it can be found after recreation. History, summary and settings are gated by the
 * passcode. While the data manager reports the user logged out, a click stores an Action and
 * starts the passcode screen, whose result sets logIn. onResume then shows the saved tab and runs
 * the pending Action only after a successful entry; otherwise it falls back to the capture tab. On
 * first load the tutorial is shown for a result, and this activity finishes if it is not
 * completed.
 */
package com.dalvavik.imood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.fragment.CaptureFragment;
import com.dalvavik.imood.ui.fragment.HistoryFragment;
import com.dalvavik.imood.ui.fragment.SummaryFragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {

    /**
     * Request codes for the tutorial and passcode screens, matched in onActivityResult.
     */
    private static final int TUTORIAL_FIRST = 2;
    private static final int CHECK_PASSCODE = 3;

    private static final String TAB_KEY = "tab";
    private static final String ACTION_KEY = "action";

    /**
     * Tab indexes, used both as map keys and in the fragment tags "fragment_0" to "fragment_2".
     */
    private static final int CAPTURE_TAB = 0;
    private static final int HISTORY_TAB = 1;
    private static final int SUMMARY_TAB = 2;

    private View captureButton, historyButton, summaryButton;

    private int tab;
    private Map<Integer, Fragment> fragments;
    /**
     * Result of the last passcode check started here; it starts true so the first resume shows the
     * saved tab.
     */
    private boolean logIn = true;
    /**
     * Step to run after a successful passcode entry; null when none is pending.
     */
    private Action action;

    public HomeActivity() {
        tab = CAPTURE_TAB;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tutorial's result decides in onActivityResult whether this activity stays open.
        if(IMoodDataManager.getInstance(this).isFirstLoad()) {
            startActivityForResult(new Intent(HomeActivity.this, TutorialActivity.class).putExtra(TutorialActivity.FIRST_LOAD, true), TUTORIAL_FIRST);
        }

        setContentView(R.layout.home);

        captureButton = findViewById(R.id.capture);
        historyButton = findViewById(R.id.history);
        summaryButton = findViewById(R.id.summary);

        fragments = new HashMap<Integer, Fragment>();

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(CAPTURE_TAB);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While logged out, the wanted tab is remembered and the passcode is requested;
                // onResume opens the tab once the check returns RESULT_OK.
                if(!IMoodDataManager.getInstance(HomeActivity.this).isLogIn()) {
                    action = new Action(Action.ACTION_OPEN_TAB, HISTORY_TAB);
                    startActivityForResult(new Intent(HomeActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
                } else {
                    selectTab(HISTORY_TAB);
                }
            }
        });

        summaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!IMoodDataManager.getInstance(HomeActivity.this).isLogIn()) {
                    action = new Action(Action.ACTION_OPEN_TAB, SUMMARY_TAB);
                    startActivityForResult(new Intent(HomeActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
                } else {
                    selectTab(SUMMARY_TAB);
                }
            }
        });

        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, InfoActivity.class));
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!IMoodDataManager.getInstance(HomeActivity.this).isLogIn()) {
                    // The activity class travels as a Serializable so the pending action can be
                    // saved in the Bundle.
                    action = new Action(Action.ACTION_START_ACTIVITY, SettingsActivity.class);
                    startActivityForResult(new Intent(HomeActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
                } else {
                    startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                }
            }
        });

        if(savedInstanceState != null) {
            tab = savedInstanceState.getInt(TAB_KEY, CAPTURE_TAB);
        }

        // After recreation the fragment manager has already restored the tagged fragments, and
        // looking them up keeps the map on those instances instead of creating duplicates. Tabs
        // never opened give null here.
        fragments.put(CAPTURE_TAB, getSupportFragmentManager().findFragmentByTag("fragment_" + CAPTURE_TAB));
        fragments.put(HISTORY_TAB, getSupportFragmentManager().findFragmentByTag("fragment_" + HISTORY_TAB));
        fragments.put(SUMMARY_TAB, getSupportFragmentManager().findFragmentByTag("fragment_" + SUMMARY_TAB));

        // Every restored fragment is hidden. selectTab then sees the current one as hidden and
        // shows it again, so only one is visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(fragments.get(CAPTURE_TAB) != null)
            transaction.hide(fragments.get(CAPTURE_TAB));
        if(fragments.get(HISTORY_TAB) != null)
            transaction.hide(fragments.get(HISTORY_TAB));
        if(fragments.get(SUMMARY_TAB) != null)
            transaction.hide(fragments.get(SUMMARY_TAB));
        transaction.commit();
    }

    /**
     * Forwards a data change to the summary tab only if that tab has been created; the cast relies
     * on that slot holding a SummaryFragment.
     */
    public void onDataChanged() {
        Fragment fragment = fragments.get(SUMMARY_TAB);
        if(fragment != null) {
            ((SummaryFragment)fragment).onDataChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == TUTORIAL_FIRST) {
            if(resultCode == RESULT_OK) {
                IMoodDataManager.getInstance(this).setFirstLoad(false);
            }
            else {
                // A tutorial that does not return RESULT_OK finishes this activity.
                finish();
            }
        } else if(requestCode == CHECK_PASSCODE) {
            // Only the outcome is recorded here; onResume, which runs after this, acts on it.
            if(resultCode == RESULT_OK)
                logIn = true;
            else
                logIn = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(TAB_KEY, tab);
        // The pending action is saved so that a passcode result arriving after recreation can
        // still run it.
        if(action != null)
            outState.putSerializable(ACTION_KEY, action);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            tab = savedInstanceState.getInt(TAB_KEY, CAPTURE_TAB);
            action = (Action) savedInstanceState.getSerializable(ACTION_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no entries the history and summary tabs have nothing to show, so a saved tab
        // pointing at them falls back to capture.
        if(IMoodDataManager.getInstance(this).isNoEntry()) {
            if(tab == HISTORY_TAB || tab == SUMMARY_TAB)
                tab = CAPTURE_TAB;
        }

        // After a success, or with no check pending, the saved tab is restored and the pending
        // action runs once and is dropped. A failed check shows the capture tab instead, and
        // because selectTab stores that tab, the test below does not start the passcode screen
        // again.
        if(logIn) {
            selectTab(tab);
            if(action != null) {
                action.run(this);
                action = null;
            }
        }
        else
            selectTab(CAPTURE_TAB);

        // If a non-capture tab is showing while the user is logged out, for example after
        // recreation restored the history tab, the passcode is requested again.
        if(tab != CAPTURE_TAB && !IMoodDataManager.getInstance(this).isLogIn()) {
            startActivityForResult(new Intent(HomeActivity.this, EnterPasscodeActivity.class), CHECK_PASSCODE);
        }
    }

    public void home() {
        selectTab(CAPTURE_TAB);
    }

    /**
     * tabPos must be one of the three tab constants; any other value leaves fragment null, and the
     * isAdded call then throws.
     */
    private void selectTab(int tabPos) {
        // This runs on every switch so the button state follows whether any entries exist.
        if(IMoodDataManager.getInstance(this).isNoEntry()) {
            historyButton.setEnabled(false);
            summaryButton.setEnabled(false);
        } else {
            historyButton.setEnabled(true);
            summaryButton.setEnabled(true);
        }

        switch(tabPos) {
            case CAPTURE_TAB :
                IMoodDataManager.getInstance(this).trackFlurryEvent("MoodCapture view did appear");
                break;
            case HISTORY_TAB :
                IMoodDataManager.getInstance(this).trackFlurryEvent("MoodHistory view did appear");
                break;
            case SUMMARY_TAB :
                IMoodDataManager.getInstance(this).trackFlurryEvent("MoodSummary view did appear");
                break;
        }

        captureButton.setSelected(tabPos == CAPTURE_TAB);
        historyButton.setSelected(tabPos == HISTORY_TAB);
        summaryButton.setSelected(tabPos == SUMMARY_TAB);

        Fragment currentFragment = fragments.get(tab);
        // The transaction is skipped only when the requested tab is already shown. A restored
        // hidden fragment, or a first call with nothing added, still goes through.
        if(tab != tabPos || currentFragment == null || !currentFragment.isAdded() || currentFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(currentFragment != null && currentFragment.isAdded())
                transaction.hide(currentFragment);

            Fragment fragment = fragments.get(tabPos);
            if (null == fragment) {
                switch (tabPos) {
                    case CAPTURE_TAB:
                        fragment = new CaptureFragment();
                        fragments.put(tabPos, fragment);
                        break;
                    case HISTORY_TAB:
                        fragment = new HistoryFragment();
                        fragments.put(tabPos, fragment);
                        break;
                    case SUMMARY_TAB:
                        fragment = new SummaryFragment();
                        fragments.put(tabPos, fragment);
                        break;
                }
            }

            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                // Added under the tag that onCreate uses to find it again after recreation.
                transaction.add(R.id.content, fragment, "fragment_" + tabPos);
            }

            // commitAllowingStateLoss does not throw if the state has already been saved; the
            // switch may then be lost on recreation, where the saved tab index takes over.
            transaction.commitAllowingStateLoss();
            // tab changes only when a transaction ran, which every real switch causes.
            tab = tabPos;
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

    // Deferred action, run once the passcode has been entered successfully.
    private static class Action implements Serializable {

        public static final int ACTION_OPEN_TAB = 0;
        public static final int ACTION_START_ACTIVITY = 1;

        /**
         * Either ACTION_OPEN_TAB or ACTION_START_ACTIVITY.
         */
        private int type;

        /**
         * An Integer tab index for ACTION_OPEN_TAB, or an activity Class for
         * ACTION_START_ACTIVITY; run casts it to match.
         */
        private Serializable params;

        private Action(int type, Serializable params) {
            this.type = type;
            this.params = params;
        }

        public void run(HomeActivity homeActivity) {
            switch(type) {
                case ACTION_OPEN_TAB :
                    // This goes through selectTab, so the gated tab appears right after the
                    // passcode check.
                    homeActivity.selectTab((Integer)params);
                    break;
                case ACTION_START_ACTIVITY :
                    homeActivity.startActivity(new Intent(homeActivity, (Class<?>) params));
                    break;
            }
        }

    }
}
