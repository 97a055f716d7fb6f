/*
 * Adapts the top-level list of ConsultTypeGroup entries. Each child row is built fresh from
 * groupedItems, which XmlGroupParser.flattenChildren computes in the constructor. A ConsultLabel
 * becomes a text row, and a ConsultTypeGroup becomes a nested ExpandableListView backed by its own
 * ChildListAdapter. Expand and collapse listeners call updateGroupHeight to resize that nested
 * list to its measured content. Nested child clicks go to the optional ChildClickListener.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultLabel;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.util.XmlGroupParser;

import java.util.ArrayList;

public class GroupListAdapter extends BaseExpandableListAdapter
{
  private Context context;
  private ArrayList<ConsultTypeGroup> groups;
  private ArrayList<ArrayList<Object>> groupedItems = new ArrayList<ArrayList<Object>>();
  /**
   * Null until setListener is called; nested clicks are ignored while it is null.
   */
  private ChildClickListener listener;

  public interface ChildClickListener
  {
    /**
     * groupPos and childPos locate the outer row; nestedPos is the child within the nested list.
     * The nested group index is not passed, and since each nested adapter gets at most one item,
     * it can only be 0.
     */
    void onNestedChildClick(int groupPos, int childPos, int nestedPos);
  }

  public GroupListAdapter(Context context, ArrayList<ConsultTypeGroup> groups)
  {
    this.context = context;
    this.groups = groups;
    this.groupedItems = XmlGroupParser.flattenChildren(groups);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    return groupedItems.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    return childPosition;
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    return groupedItems.get(groupPosition).size();
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition,
                           boolean isLastChild, View convertView, ViewGroup parent)
  {
    // No convertView reuse: every call inflates a new row and builds a new adapter and listeners.
    LayoutInflater inflater = LayoutInflater.from(context);
    View childView = inflater.inflate(R.layout.child_label_item, parent, false);
    final ExpandableListView childListView = (ExpandableListView) childView.findViewById(R.id.child_label_expandable_list_view);
    childListView.setDividerHeight(0);  // 设置分隔线高度为0，使分隔线不显示
    childListView.setChildDivider(null);  // 设置ExpandableListView子元素分隔线为null，使子元素分隔线不显示
    childListView.setGroupIndicator(null);
    childListView.setDivider(null);
    TextView labelText = (TextView) childView.findViewById(R.id.chlid_label_text);
    View viewLine = childView.findViewById(R.id.view_001);
    // Holds at most one item. It stays empty for a label, so the nested list shows nothing, and
    // holds the single group when the child is a ConsultTypeGroup. A group leaves the label text
    // and line at their layout defaults.
    ArrayList<Object> currentChildren = new ArrayList<Object>();
    Object child = getChild(groupPosition, childPosition);
    if (child instanceof ConsultLabel)  // 如果是ConsultLabel类型
    {
      labelText.setVisibility(View.VISIBLE);  // 显示文本标签
      viewLine.setVisibility(View.VISIBLE);   // 显示分隔线
      labelText.setText(((ConsultLabel) child).getConsult());  // 设置文本内容
    }
    else if (child instanceof ConsultTypeGroup)  // 如果是ConsultTypeGroup类型
    {
      currentChildren.add(child);  // 添加到子元素列表
    }
    final ChildListAdapter childAdapter = new ChildListAdapter(context, currentChildren);  // 创建子适配器
    childListView.setVisibility(View.VISIBLE);  // 显示子列表
    childListView.setAdapter(childAdapter);  // 设置适配器
    XmlGroupParser.flattenChildren(currentChildren);

    // 添加组展开监听器，动态更新分组视图高度
    childListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
    {
      @Override
      public void onGroupExpand(int groupPos)
      {
        updateGroupHeight(childListView, groupPos, true);  // 更新高度
      }
    });
    // 添加组收起监听器，动态更新分组视图高度
    childListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
    {
      @Override
      public void onGroupCollapse(int groupPos)
      {
        updateGroupHeight(childListView, groupPos, false);  // 更新高度
      }
    });

    childListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
    {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id)
      {
        if (listener != null)
        {
          // Reports the captured outer positions with the nested child position; returning false
          // leaves the click unconsumed.
          listener.onNestedChildClick(groupPosition, childPosition, childPos);  // 通知子元素点击事件
        }
        return false;
      }
    });
    return childView;
  }

  /**
   * Sums the measured height of the nested list's group row, plus each of its children when
   * expanded, plus dividers, and sets the total as the list's layout height.
   */
  private void updateGroupHeight(ExpandableListView listView, int groupPos, boolean isExpanded)
  {
    int totalHeight = 0;
    int dividerHeight = 0;
    // The cast holds because only lists built in getChildView, which always set a
    // ChildListAdapter, reach here.
    ChildListAdapter adapter = (ChildListAdapter)listView.getExpandableListAdapter();

    if (adapter != null)
    {
      int childCount = adapter.getChildrenCount(groupPos);

      // 组项高度
      View groupView = adapter.getGroupView(groupPos, isExpanded, null, listView);
      // measure(0, 0) passes UNSPECIFIED for both dimensions, so each view reports its natural
      // size. The views are freshly inflated without a convertView, so displayed rows are
      // untouched.
      groupView.measure(0, 0);
      totalHeight += groupView.getMeasuredHeight();

      // 子项高度（如果展开）
      if (isExpanded)
      {
        for (int i = 0; i < childCount; i++) {
          View childView = adapter.getChildView(groupPos, i, isExpanded, null, listView);  // 获取子视图
          childView.measure(0, 0);
          totalHeight += childView.getMeasuredHeight();
        }
      }

      // Dividers were set to height 0 in getChildView, so this term is 0 for those lists. Example:
      // a 48px group row and 3 expanded children of 40px give 48 + 120 = 168.
      dividerHeight = listView.getDividerHeight() * (childCount - 1);  // 计算分隔线高度
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + dividerHeight;
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount()
  {
    // A null list gives zero groups.
    return groups != null ? groups.size() : 0;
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
    ParentHolder holder;
    if (convertView == null)
    {
      LayoutInflater inflater = LayoutInflater.from(this.context);
      convertView = inflater.inflate(R.layout.parent_group_item, parent, false);
      holder = new ParentHolder(convertView);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ParentHolder) convertView.getTag();
    }

    // The expand icon is set on every bind because a recycled header may show the other state.
    ImageView expandIcon = (ImageView) convertView.findViewById(R.id.iv_groupconsum);
    if (isExpanded)
    {
      expandIcon.setImageResource(R.drawable.down);
    }
    else
    {
      expandIcon.setImageResource(R.drawable.close);
    }

    ConsultTypeGroup group = this.groups.get(groupPosition);
    // The header count is the size of the flattened child list for this group.
    int childCount = getChildrenCount(groupPosition);
    holder.bind(group, childCount);

    return convertView;
  }

  @Override
  public boolean hasStableIds()
  {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return true;
  }

  class ParentHolder
  {
    private TextView nameView;
    private TextView totalView;

    public ParentHolder(View convertView)
    {
      nameView = (TextView) convertView.findViewById(R.id.groupname);
      totalView = (TextView) convertView.findViewById(R.id.m_total);
    }

    public void bind(ConsultTypeGroup group, int childCount)
    {
      nameView.setText(group.getGroupName());
      totalView.setText("(" + childCount + ")");
    }
  }

  public void setListener(ChildClickListener listener)
  {
    this.listener = listener;
  }
}
