/*
 * Adapts the nested expandable list shown inside one GroupListAdapter child row. Top rows come
 * straight from items. Child rows come from groupedItems, which XmlGroupParser.flattenChildren
 * builds from items in the constructor. Both row kinds recycle views through holders kept in the
 * view tag. Each holder binds either a ConsultTypeGroup (name, count, expand icon) or a
 * ConsultLabel (name only).
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultLabel;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.util.XmlGroupParser;

import java.util.ArrayList;

public class ChildListAdapter extends BaseExpandableListAdapter
{
  private Context context;
  private ArrayList<Object> items;
  /**
   * Replaced in the constructor and never recomputed afterward.
   */
  private ArrayList<ArrayList<Object>> groupedItems = new ArrayList<ArrayList<Object>>();

  public ChildListAdapter(Context context, ArrayList<Object> items)
  {
    this.context = context;
    this.items = items;
    this.groupedItems = XmlGroupParser.flattenChildren(items);
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    ArrayList<Object> childList = groupedItems.get(groupPosition);
    // A null list at a position reads as zero children.
    return childList != null ? childList.size() : 0;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    return groupedItems.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
    // surviving data changes.
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition,
                           boolean isLastChild, View convertView, ViewGroup parent)
  {
    ChildViewHolder holder;
    // Inflates only when there is no view to recycle; otherwise the cached holder spares repeated
    // findViewById lookups.
    if (convertView == null)
    {
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(R.layout.child_child_item, parent, false);
      holder = new ChildViewHolder(convertView);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ChildViewHolder) convertView.getTag();
    }

    Object child = getChild(groupPosition, childPosition);
    holder.bind(child);

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    // Returning true lets the list deliver child clicks to the OnChildClickListener that
    // GroupListAdapter installs.
    return true;
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    // Returns null when items is null or empty; otherwise indexes directly.
    if (items != null && items.size() > 0)
    {
      return items.get(groupPosition);
    }
    return null;
  }

  @Override
  public int getGroupCount()
  {
    return items != null ? items.size() : 0;
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded,
                           View convertView, ViewGroup parent)
  {
    GroupViewHolder holder;
    if (convertView == null)
    {
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(R.layout.child_group_item, parent, false);
      holder = new GroupViewHolder(convertView);
      convertView.setTag(holder);
    }
    else
    {
      holder = (GroupViewHolder) convertView.getTag();
    }

    Object group = items.get(groupPosition);
    // The group row shows the flattened child count, not the subgroup-plus-label sum that a child
    // row shows.
    int childCount = getChildrenCount(groupPosition);
    holder.bind(group, isExpanded, childCount);

    return convertView;
  }

  @Override
  public boolean hasStableIds()
  {
    return false;
  }

  class ChildViewHolder
  {
    private TextView nameView;
    private TextView countView;
    private ImageView iconView;

    public ChildViewHolder(View convertView)
    {
      // These ids belong to child_child_item and differ from the group row's ids.
      nameView = (TextView) convertView.findViewById(R.id.childChildTV);
      countView = (TextView) convertView.findViewById(R.id.cc_group);
      iconView = (ImageView) convertView.findViewById(R.id.iv_childconsum2);
    }

    public void bind(Object item)
    {
      // Items of neither type leave the recycled view showing whatever it showed before.
      if (item instanceof ConsultTypeGroup)
      {
        ConsultTypeGroup group = (ConsultTypeGroup) item;
        // Example: a group with 2 subgroups and 3 labels shows "(5)".
        int totalCount = group.getSubGroups().size() + group.getLabels().size();
        nameView.setText(group.getGroupName());
        countView.setText("(" + totalCount + ")");
        countView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
      }
      // Labels hide both count and icon; the group branch makes them visible again.
      if (item instanceof ConsultLabel)
      {
        ConsultLabel label = (ConsultLabel) item;
        nameView.setText(label.getConsult());
        countView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
      }
    }
  }

  class GroupViewHolder
  {
    private TextView nameView;
    private TextView countView;
    private ImageView iconView;

    public GroupViewHolder(View convertView)
    {
      nameView = (TextView) convertView.findViewById(R.id.childname);
      countView = (TextView) convertView.findViewById(R.id.c_group);
      iconView = (ImageView) convertView.findViewById(R.id.iv_childconsum);
    }

    /**
     * childCount comes from the adapter's flattened lists rather than from the group itself.
     */
    public void bind(Object item, boolean isExpanded, int childCount)
    {
      if (item instanceof ConsultTypeGroup)
      {
        ConsultTypeGroup group = (ConsultTypeGroup) item;
        nameView.setText(group.getGroupName());
        countView.setText("(" + childCount + ")");
        // Shown again in a view a label hid them in.
        countView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        // The down image when expanded and the close image when collapsed, set on every bind
        // because a recycled view may carry the other image.
        if (isExpanded)
        {
          iconView.setImageResource(R.drawable.down);
        }
        else
        {
          iconView.setImageResource(R.drawable.close);
        }
      }
      if (item instanceof ConsultLabel)
      {
        ConsultLabel label = (ConsultLabel) item;
        nameView.setText(label.getConsult());
        countView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
      }
    }
  }
}
