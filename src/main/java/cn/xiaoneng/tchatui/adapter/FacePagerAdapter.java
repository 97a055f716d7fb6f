package cn.xiaoneng.tchatui.adapter;

import android.view.View;

import java.util.ArrayList;

/**
 * The input bar binds this and PlainPagerAdapter to either of its panels, so both show ready
 * views as pages in the same way.
 */
public class FacePagerAdapter extends PlainPagerAdapter
{

	public FacePagerAdapter(ArrayList<View> pages)
	{
		super(pages);
	}
}
