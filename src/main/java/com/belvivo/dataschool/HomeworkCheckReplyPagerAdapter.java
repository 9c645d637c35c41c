/*
 * Pages a list of HomeworkCheckReplyListFragment instances handed in by the caller. The
 * constructor keeps that list by reference, so the count and the pages follow later changes made
 * by the caller or through getFragments().
 */
package com.belvivo.dataschool;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class HomeworkCheckReplyPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<HomeworkCheckReplyListFragment> fragments;

	public HomeworkCheckReplyPagerAdapter(FragmentManager fm, ArrayList<HomeworkCheckReplyListFragment> arrayList) {
		super(fm);
		fragments = arrayList;
	}

	public ArrayList<HomeworkCheckReplyListFragment> getFragments() {
		return fragments;
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager rather than an error.
		return fragments != null ? fragments.size() : 0;
	}

	@Override
	public HomeworkCheckReplyListFragment getItem(final int position) {
		// Returns null instead of throwing when no list was given or the position is at or past
		// its end.
		return fragments != null && fragments.size() > position ? fragments.get(position) : null;
	}

	@Override
	public int getItemPosition(final Object object) {
		// The list is searched by equals, so a fragment that is not in the list gets POSITION_NONE.
		for (int i = 0; i < fragments.size(); i++) {
			if (fragments.get(i).equals(object)) {
				return i;
			}
		}

		return POSITION_NONE;
	}
}
