/*
 * Pager adapter that serves fragments from a list the caller supplies, so page i is
 * fragments.get(i); with a null list it reports zero pages.
 */
package cn.xiaoneng.leavemsg.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class LeaveMsgPagerAdapter extends FragmentPagerAdapter {
	
	private ArrayList<Fragment> fragments = null;

	public LeaveMsgPagerAdapter(FragmentManager fm,ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return (null != fragments) ? fragments.get(position) : null;
	}

	@Override
	public int getCount() {
		return (null != fragments) ? fragments.size() : 0;
	}

}
