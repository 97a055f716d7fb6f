/*
 * Supplies an expandable list from a list of ConsultGroup: each header shows the group name and
 * each child shows the text of one LabelResponse, both in platform single-TextView layouts. The
 * list is kept as given, not copied. A null group list counts as zero groups and a null reply list
 * as zero children, so the list asks for views only at positions those counts report. Ids are
 * plain positions.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.xiaoneng.model.ConsultGroup;
import cn.xiaoneng.model.LabelResponse;

import java.util.List;

/**
 * The phrase book: each group's name, and under it the group's replies. No groups (the phrase
 * file could not be read) or a group without replies shows nothing.
 */
public class ExpandableGroupAdapter extends BaseExpandableListAdapter
{

	private final List<ConsultGroup> groups;
	private final LayoutInflater inflater;

	public ExpandableGroupAdapter(List<ConsultGroup> groups, Context context)
	{
		this.groups = groups;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount()
	{
		// Zero groups here means the list never calls getGroup, getChildrenCount or getGroupView.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		List<LabelResponse> responses = groups.get(groupPosition).getResponses();
		// A group whose reply list is null counts as zero children, so getChild and getChildView
		// are not asked for it.
		return responses == null ? 0 : responses.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getResponses().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// The child id is only unique within its group, since every group numbers its children
		// from 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are plain positions, so they change whenever the list changes and cannot be reported
		// as stable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is. Both platform layouts have a single TextView as their
		// root, which makes the cast hold.
		TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		view.setText(groups.get(groupPosition).getGroupName());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		view.setText(groups.get(groupPosition).getResponses().get(childPosition).getResponse());
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
