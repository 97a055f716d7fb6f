package cn.xiaoneng.leavemsg.adapter;

import android.support.v4.a.f;
import android.support.v4.a.i;
import android.support.v4.a.l;

import java.util.ArrayList;

public class LeaveMsgPagerAdapter extends l {
	
	private ArrayList<f> fragments = null;

	public LeaveMsgPagerAdapter(i fm,ArrayList<f> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public f a(int position) {
		// Positions match the order of the list passed in. A null list yields null here and 0 from
		// b.
		return (null != fragments) ? fragments.get(position) : null;
	}

	@Override
	public int b() {
		return (null != fragments) ? fragments.size() : 0;
	}

}
