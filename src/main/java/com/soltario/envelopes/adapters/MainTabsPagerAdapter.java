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

public class MainTabsPagerAdapter extends FragmentStatePagerAdapter {

	public String[] tabTitles;
	
	/**
	 * A fragment representing a section of the app, but that simply displays
     * dummy text.
	 */
	public static class DummySectionFragment extends Fragment {
		
		/**
		 * Empty public constructor so the framework can recreate the fragment when restoring
		 * state.
		 */
		public DummySectionFragment() {
		}
		
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
			TextView dummyTextView = (TextView) rootView.findViewById(android.R.id.text1);
			// Expects the "section_number" argument that getItem always sets.
			dummyTextView.setText(getResources().getString(R.string.section_format, getArguments().getString("section_number")));
			return rootView;
		}
		
	}
	
	public MainTabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = new DummySectionFragment();
		Bundle args = new Bundle();
		// Positions are zero-based and labels one-based: position 0 shows "1".
		args.putString("section_number", Integer.toString(i + 1));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// Always three pages; tabTitles is not consulted.
		return 3;
	}

}
