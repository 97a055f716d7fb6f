package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the input bar's face and function panels, inflated from its layout.
 */
public class MyViewPager extends ViewPager
{

	public MyViewPager(Context context)
	{
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
