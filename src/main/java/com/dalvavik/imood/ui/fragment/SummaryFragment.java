/*
 * Hosts three tabs, total, positive and negative, each backed by a child fragment that is created
 * when its tab is first selected and tagged "summary_fragment_" plus the tab number. The tag lets
 * onViewCreated find the child fragments the fragment manager restored after recreation. They are
 * all hidden there, and onResume then shows the saved tab through selectTab. selectTab hides the
 * current tab's fragment and shows or adds the requested one in a single transaction, and only
 * then updates the tab field. onDataChanged asks each child fragment that exists to refresh.
 */
package com.dalvavik.imood.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;

import java.util.HashMap;
import java.util.Map;

public class SummaryFragment extends Fragment {
	private static final int TOTAL_TAB = 0;
	private static final int POSITIVE_TAB = 1;
	private static final int NEGATIVE_TAB = 2;
	private static final String TAB_KEY = "tab";

	/**
	 * Currently shown tab; it is saved under TAB_KEY and applied again on every resume.
	 */
	private int tab = TOTAL_TAB;
	private View totalButton;
	private View positiveButton;
	private View negativeButton;
	/**
	 * Maps a tab number to its child fragment; an entry is null until that fragment is found or
	 * created.
	 */
	private Map<Integer, Fragment> fragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new HashMap<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		totalButton = view.findViewById(R.id.total);
		positiveButton = view.findViewById(R.id.positive);
		negativeButton = view.findViewById(R.id.negative);

		totalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(TOTAL_TAB);
			}
		});
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(POSITIVE_TAB);
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(NEGATIVE_TAB);
			}
		});

		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt(TAB_KEY, TOTAL_TAB);
		}

		// These lookups find nothing on a first start; selectTab creates missing fragments when
		// needed.
		fragments.put(TOTAL_TAB, getChildFragmentManager().findFragmentByTag("summary_fragment_" + TOTAL_TAB));
		fragments.put(POSITIVE_TAB, getChildFragmentManager().findFragmentByTag("summary_fragment_" + POSITIVE_TAB));
		fragments.put(NEGATIVE_TAB, getChildFragmentManager().findFragmentByTag("summary_fragment_" + NEGATIVE_TAB));

		// Hiding every restored fragment first means only the tab chosen in onResume ends up
		// visible.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (fragments.get(TOTAL_TAB) != null) {
			ft.hide(fragments.get(TOTAL_TAB));
		}
		if (fragments.get(POSITIVE_TAB) != null) {
			ft.hide(fragments.get(POSITIVE_TAB));
		}
		if (fragments.get(NEGATIVE_TAB) != null) {
			ft.hide(fragments.get(NEGATIVE_TAB));
		}
		ft.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TAB_KEY, tab);
	}

	@Override
	public void onResume() {
		super.onResume();
		selectTab(tab);
	}

	public void onDataChanged() {
		Fragment totalFragment = fragments.get(TOTAL_TAB);
		// Only fragments already created are refreshed. The total tab's fragment is cast to
		// SummaryTotalFragment and the others to SummaryDetailsFragment, matching what selectTab
		// creates.
		if (totalFragment != null) {
			((SummaryTotalFragment)totalFragment).updateData();
		}
		Fragment positiveFragment = fragments.get(POSITIVE_TAB);
		if (positiveFragment != null) {
			((SummaryDetailsFragment)positiveFragment).updateData();
		}
		Fragment negativeFragment = fragments.get(NEGATIVE_TAB);
		if (negativeFragment != null) {
			((SummaryDetailsFragment)negativeFragment).updateData();
		}
	}

	private void selectTab(int tab) {
		totalButton.setSelected(tab == TOTAL_TAB);
		positiveButton.setSelected(tab == POSITIVE_TAB);
		negativeButton.setSelected(tab == NEGATIVE_TAB);

		switch (tab) {
			case TOTAL_TAB:
				// Each selection, including the reselection done in onResume, records a view event
				// through the data manager.
				IMoodDataManager.getInstance(getActivity()).trackFlurryEvent("MoodSummaryTotal view did appear");
				break;
			case POSITIVE_TAB:
				IMoodDataManager.getInstance(getActivity()).trackFlurryEvent("MoodTopTags (positive) view did appear");
				break;
			case NEGATIVE_TAB:
				IMoodDataManager.getInstance(getActivity()).trackFlurryEvent("MoodTopTags (negative) view did appear");
				break;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// this.tab still holds the previous tab here. When the same tab is selected again, its
		// fragment is hidden and shown in the same transaction, so it stays visible.
		Fragment oldFragment = fragments.get(this.tab);
		// A fragment that has been created but is not yet added is not hidden.
		if (oldFragment != null && oldFragment.isAdded()) {
			ft.hide(oldFragment);
		}
		Fragment newFragment = fragments.get(tab);
		if (newFragment == null) {
			switch (tab) {
				case TOTAL_TAB:
					newFragment = new SummaryTotalFragment();
					fragments.put(tab, newFragment);
					break;
				case POSITIVE_TAB:
					// The positive and negative tabs share one class, told apart by the SHOW_TYPE
					// argument.
					newFragment = new SummaryDetailsFragment();
					Bundle positiveArgs = new Bundle();
					positiveArgs.putInt(SummaryDetailsFragment.SHOW_TYPE, SummaryDetailsFragment.TYPE_POSITIVE);
					newFragment.setArguments(positiveArgs);
					fragments.put(tab, newFragment);
					break;
				case NEGATIVE_TAB:
					newFragment = new SummaryDetailsFragment();
					Bundle negativeArgs = new Bundle();
					negativeArgs.putInt(SummaryDetailsFragment.SHOW_TYPE, SummaryDetailsFragment.TYPE_NEGATIVE);
					newFragment.setArguments(negativeArgs);
					fragments.put(tab, newFragment);
					break;
			}
		}
		if (newFragment.isAdded()) {
			ft.show(newFragment);
		} else {
			// onViewCreated searches for this tag after recreation.
			ft.add(R.id.summary_container, newFragment, "summary_fragment_" + tab);
		}
		ft.commit();

		this.tab = tab;
	}
}
