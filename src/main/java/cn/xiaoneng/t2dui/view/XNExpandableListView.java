package cn.xiaoneng.t2dui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The grouped lists of the agent screens (phrases, consultation summary, transfer groups),
 * inflated from their layouts.
 */
public class XNExpandableListView extends ExpandableListView
{

	public XNExpandableListView(Context context)
	{
		super(context);
	}

	public XNExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public XNExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
