/*
 * Adapts one page of FunctionItem objects to grid cells for the input bar's function panel.
 */
package cn.xiaoneng.tchatui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.xiaoneng.core.chat.FunctionItem;
import cn.xiaoneng.util.ChatUtils;

import java.util.List;

/**
 * One page of the function panel: each item's icon over its name. Blank items (icon 0, empty
 * name) fill the grid and show nothing.
 */
public class FunctionGridAdapter extends BaseAdapter
{

	private final Context context;
	private final List<FunctionItem> items;

	public FunctionGridAdapter(Context context, List<FunctionItem> items)
	{
		this.context = context;
		// The caller's list is held as it is, so later changes to it show once the grid is told
		// its data changed.
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The item's own id is used, not its position.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled cells are reused, and every cell is given its icon and name again below.
		TextView cell = (TextView) convertView;
		if (cell == null)
		{
			// Example: 12dp of padding above and below, and 6dp (half of it) between the icon and
			// the name.
			int padding = ChatUtils.dpToPx(context, 12);
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, padding, 0, padding);
			cell.setCompoundDrawablePadding(padding / 2);
			cell.setTextColor(Color.DKGRAY);
			cell.setBackgroundColor(Color.WHITE);
		}
		FunctionItem item = items.get(position);
		// An icon of 0 sets no drawable, which is how blank items show nothing.
		cell.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
		cell.setText(item.name);
		return cell;
	}
}
