/*
 * Shows the capture view for a new mood entry and, on each resume, may show a prompt to rate the
 * app in the store. Tapping a mood in CaptureView opens EditEntryActivity with that mood level.
 * onResume considers the prompt only while isViewedOnMarket reports false, and compares the
 * current entry count with the count returned by swapLastRateDialogCount. Each prompt button
 * records its outcome through trackFlurryEvent, and rate now and never also call
 * setViewedOnMarket.
 */
package com.dalvavik.imood.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.SecureActivity;
import com.dalvavik.imood.ui.view.CaptureView;

/**
 * Fragment for new mood entry. just show the capture view and navigate to edit activity
 * 
 */
public class CaptureFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With a null root, the layout's own root layout_ attributes are not resolved against the
    // container, and the view is returned unattached for the fragment manager to add.
    View root = inflater.inflate(R.layout.capture_fragment, null);
    
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    CaptureView capture = (CaptureView) view.findViewById(R.id.capture);
    // The listener is set here because the CaptureView exists only once onCreateView has returned
    // the inflated layout.
    capture.setOnCaptureClickListener(new CaptureView.OnCaptureClickListener() {
      
      @Override
      public void onCaptureClicked(int mood) {
        // Each tap starts a new EditEntryActivity carrying the tapped mood level, with
        // CHECK_PASSCODE_KEY set to false.
        startActivity(new Intent(getActivity(), EditEntryActivity.class).putExtra(EditEntryActivity.MOOD_LEVEL_KEY, mood).putExtra(SecureActivity.CHECK_PASSCODE_KEY, false));
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // Declared final because the three dialog listeners below capture it.
    final IMoodDataManager dm = IMoodDataManager.getInstance(getActivity());
    if (!dm.isViewedOnMarket()) {
      int entryCount = dm.getMoodEntryCount();
      // This call receives the current count on every resume that gets this far, whether or not
      // the dialog then shows.
      int lastRateDialogCount = dm.swapLastRateDialogCount(entryCount);
      // The prompt shows only on a multiple of ten entries, and only when the count exceeds the
      // value swapLastRateDialogCount returns. For example, with 20 entries and a returned 10 it
      // shows, but 25 entries never shows it.
      if (entryCount > lastRateDialogCount && entryCount % 10 == 0) {
        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.rate_app_title)
                                .setMessage(R.string.rate_app)
                                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                                  
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // Rate now records the outcome, calls setViewedOnMarket, then
                                    // opens the store page built from this app's package name in
                                    // whatever activity handles ACTION_VIEW for that URL.
                                    dm.trackFlurryEvent("Appirater alert", new Pair<String, String>("Outcome", "rate"));
                                    dm.setViewedOnMarket();
                                    startActivity(new Intent(Intent.ACTION_VIEW)
                                                      .setData(Uri.parse(
                                                          "https://play.google.com/store/apps/details?id="
                                                                      + getActivity().getPackageName())));
                                  }
                                })
                                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                                  
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // Remind later only records the outcome, so the prompt may
                                    // come back at a later multiple of ten.
                                    dm.trackFlurryEvent("Appirater alert", new Pair<String, String>("Outcome", "remind later"));
                                  }
                                })
                                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                                  
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // Never records the outcome and makes the same
                                    // setViewedOnMarket call as rate now, but does not open the
                                    // store.
                                    dm.trackFlurryEvent("Appirater alert", new Pair<String, String>("Outcome", "do not rate"));
                                    dm.setViewedOnMarket();
                                  }
                                })
                                .show();
      }
    }
  }
}
