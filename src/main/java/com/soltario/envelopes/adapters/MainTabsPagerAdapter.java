/*
 * Supplies the main screen's pager with a new fragment for each tab position, and takes the tab
 * count and titles from tabTitles. The constructor leaves tabTitles null, so it must be assigned
 * before the pager asks for the count or titles. Positions 0 to 2 map to envelopes, transaction
 * history and accounts.
 */
package com.soltario.envelopes.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soltario.envelopes.R;
import com.soltario.envelopes.fragments.AccountsFragment;
import com.soltario.envelopes.fragments.EnvelopesFragment;
import com.soltario.envelopes.fragments.ReportsFragment;
import com.soltario.envelopes.fragments.TransactionExpandedHistoryFragment;

public class MainTabsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Its length sets the tab count, and each entry is the title at the same position.
	 */
	public String[] tabTitles;
	
	/**
	 * A fragment representing a section of the app, but that simply displays
     * dummy text.
	 */
	public static class DummySectionFragment extends Fragment {
		
		public DummySectionFragment() {
		}
		
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
			TextView dummyTextView = (TextView) rootView.findViewById(android.R.id.text1);
			// Needs arguments holding a "section_number" string, or getArguments() returns null
			// and this throws.
			dummyTextView.setText(getResources().getString(R.string.section_format, getArguments().getString("section_number")));
			return rootView;
		}
		
	}
	
	public MainTabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		// The tabs in the order of R.array.tab_headings.
		switch (i) {
			case 0:
				return new EnvelopesFragment();
			case 1:
				return new TransactionExpandedHistoryFragment();
			case 2:
				return new AccountsFragment();
			// Every position from 3 up gets a reports fragment; with four titles, position 3 is
			// the reports tab.
			default:
				return new ReportsFragment();
		}
	}

	@Override
	public int getCount() {
		return tabTitles.length;
	}

	@Override
	public CharSequence getPageTitle(int i) {
		return tabTitles[i];
	}

}
