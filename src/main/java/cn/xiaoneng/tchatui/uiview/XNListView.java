package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list with exactly one header row, an empty one that cannot be tapped, ahead of the adapter's
 * rows: list position 1 is the adapter's item 0, so callers take position - 1.
 */
public class XNListView extends ListView
{

	/** The adapter position of the top visible row, as the owner reports it while scrolling. */
	private int firstItemIndex;

	public XNListView(Context context)
	{
		super(context);
		addHeaderRow(context);
	}

	public XNListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		addHeaderRow(context);
	}

	public XNListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		addHeaderRow(context);
	}

	private void addHeaderRow(Context context)
	{
		addHeaderView(new View(context), null, false);
	}

	public void setFirstItemIndex(int firstItemIndex)
	{
		this.firstItemIndex = firstItemIndex;
	}
}
