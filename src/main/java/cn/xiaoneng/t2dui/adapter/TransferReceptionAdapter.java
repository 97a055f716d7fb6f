/*
 * Backs an expandable list of sites, each holding consultation groups, from which a transfer
 * target is picked. The caller's list is held by reference and filtered in place: filterData
 * snapshots it into originalGroups on first use and then rebuilds it from that snapshot, using
 * copied sites that hold only the matching groups. Each group row forces its site expanded when
 * drawn. Child rows show a formatted load text, a radio image for the pair set through
 * setSelectedPosition, and an arrow that opens TransferUserActivity with that group's user list.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2dui.activity.TransferUserActivity;
import cn.xiaoneng.t2dui.view.XNExpandableListView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class: 转接咨询适配器
 */
public class TransferReceptionAdapter extends BaseExpandableListAdapter {
    // context
    private Context context = null;
    // groups
    private ArrayList<ConsultCategory> groups = null;
    /**
     * Filled once, on the first filterData call that finds it empty; after that, changes the
     * caller makes to the groups list are not seen by filtering.
     */
    private ArrayList<ConsultCategory> originalGroups = new ArrayList<ConsultCategory>();
    // selectedPosition
    private int selectedGroupPosition = -1;
    private int selectedChildPosition = -1;

    // Constructor
    public TransferReceptionAdapter(Context context, ArrayList<ConsultCategory> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Group
     */
    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Only the upper bound is checked; a position at or past the end gives null.
        return groups != null && groups.size() > groupPosition ? groups.get(groupPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Gives 0 for a null or empty list, an out-of-range position or a site without groups;
        // otherwise it gives the site's group count.
        if (groups != null && groups.size() > 0 && groups.size() > groupPosition) {
            ArrayList<ConsultInfo> infos = groups.get(groupPosition).getGroups();
            return infos != null && infos.size() > 0 ? infos.size() : 0;
        } else {
            return 0;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only the outer list is checked for entries; both positions are passed straight to get.
        if (groups != null && groups.size() > 0) {
            ArrayList<ConsultInfo> infos = groups.get(groupPosition).getGroups();
            return infos != null && infos.size() > 0 ? infos.get(childPosition) : null;
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift after filtering, so they are declared unstable.
        return false;
    }

    /**
     * Group view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // The holder is reused through the view tag, but its fields are looked up again on every
        // bind below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.transfer_platform_item, null);
            holder = new GroupViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Expand & collapse
        XNExpandableListView xnExpandableListView = (XNExpandableListView) parent;
        // Expanding on every bind keeps each site open; parent must be an XNExpandableListView or
        // this cast throws ClassCastException.
        xnExpandableListView.expandGroup(groupPosition);
        // Group name text
        holder.nameText = (TextView) convertView
                .findViewById(R.id.transfer_platform_text);
        holder.nameText.setText(groups.get(groupPosition).getSiteName());
        return convertView;
    }

    /**
     * Stores the pair without notifying; radio images change on the next redraw. For example, (0,
     * 2) marks the third group of the first site.
     */
    public void setSelectedPosition(int groupPosition, int childPosition) {
        this.selectedGroupPosition = groupPosition;
        this.selectedChildPosition = childPosition;
    }

    /**
     * Child view
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.transfer_reception_group_item, null);
            holder = new ChildViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.imgLayout = (LinearLayout) convertView
                .findViewById(R.id.img_layout);
        holder.nextImgLayout = (LinearLayout) convertView
                .findViewById(R.id.next_img_layout);
        holder.radioBtnImg = (ImageView) convertView
                .findViewById(R.id.radio_btn_img);
        holder.groupNameText = (TextView) convertView.findViewById(R.id.transfer_group_name_text);
        holder.groupLoadText = (TextView) convertView.findViewById(R.id.transfer_group_load_text);
        holder.nextImg = (ImageView) convertView.findViewById(R.id.next_img);
        // For a site with no groups this returns null instead of a row; getChildrenCount reports 0
        // then, so the list does not ask for such a row.
        ArrayList<ConsultInfo> infos = groups.get(groupPosition).getGroups();
        if (infos != null && infos.size() > 0) {
            final ConsultInfo consultInfo = infos.get(childPosition);
            if (consultInfo != null) {
                String groupName = consultInfo.getGroupName();
                String totalRate = consultInfo.getGroupTotalRate() ;
                String load = consultInfo.getGroupLoad();
                // The total rate is preferred; the load is used only when the rate is null or
                // empty.
                String loadFormat = formatLoadText(context,totalRate,load);
                holder.groupNameText.setText(groupName);
                holder.groupLoadText.setText(loadFormat);
            }
            // to set the state(selected or unselected) of current group's checked radio button
            if (selectedGroupPosition == groupPosition && selectedChildPosition == childPosition) {
                holder.radioBtnImg.setImageResource(R.drawable.radio_btn_selected);
            } else {
                holder.radioBtnImg.setImageResource(R.drawable.radio_btn_unselected);
            }
            // to go to the "TransferUserActivity"
            holder.nextImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TransferUserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("transferuserlist", consultInfo.getUserList());
                    bundle.putString("transfergroupname", consultInfo.getGroupName());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        } else {
            convertView = null;
        }
        return convertView;
    }

    /**
     * Child selectable
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * To format load text
     * @param context
     * @param totalRate
     * @param load
     * @return String
     */
    private String formatLoadText(Context context,String totalRate,String load){
        // The first argument wins: it is the total rate, and the load is used only when the rate is
        // null or empty. The result is "" when both are empty or when loading or formatting the
        // string throws.
        String loadText = null;
        try {
            loadText ="";
            String format = context.getResources().getString(R.string.xn_transfer_load_format);
            // Example: totalRate "" and load "5" skip the first branch and format the string with
            // "5"; both empty leave "".
            if(totalRate!=null&&!totalRate.isEmpty()){
                loadText = String.format(format, totalRate);
            }
            else if(load!=null&&!load.isEmpty()){
                loadText = String.format(format, load);
            }
        }catch (Exception e){

        }
        return loadText;
    }

    /**
     * To filter data
     *
     * @param filterStr
     */
    public void filterData(String filterStr) {
        // A null filter changes nothing and triggers no refresh. Matching is a case-insensitive
        // substring test on the group name: "Sales" becomes "sales", matching "Pre-Sales Team" but
        // not "Support". An empty filter restores the full snapshot.
        Logger.log("TransferReceptionAdapter # filterData # filterStr: " + filterStr);
        if (filterStr != null) {
            filterStr = filterStr.toLowerCase(Locale.getDefault());
            if (originalGroups.size() <= 0) {
                originalGroups.addAll(groups);
            }
            // Clears the caller's own list object, so any other holder of that list sees the
            // filtered result.
            groups.clear();
            if (filterStr.isEmpty()) {
                groups.addAll(originalGroups);
            } else {
                for (ConsultCategory consultCategory : originalGroups) {
                    ArrayList<ConsultInfo> consultInfos = consultCategory.getGroups();
                    ArrayList<ConsultInfo> consultInfoSubs = new ArrayList<>();
                    // a site with no groups has no child to match
                    if (consultInfos == null) {
                        continue;
                    }
                    // to filter child
                    for (ConsultInfo consultInfo : consultInfos) {
                        if (consultInfo.getGroupName().toLowerCase(Locale.getDefault()).contains(filterStr)) {
                            consultInfoSubs.add(consultInfo);
                        }
                    }
                    // if current category have child, add the category
                    if (consultInfoSubs.size() > 0) {
                        // A new site object holds only the matches, leaving the originals in the
                        // snapshot whole for later filters; sites with no match are dropped.
                        ConsultCategory newCategory = new ConsultCategory();
                        newCategory.setSiteId(consultCategory.getSiteId());
                        newCategory.setSiteName(consultCategory.getSiteName());
                        newCategory.setGroups(consultInfoSubs);
                        groups.add(newCategory);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Group view holder
     *
     * @class GroupViewHolder
     */
    private static class GroupViewHolder {
        private TextView nameText = null;
    }

    /**
     * Child view holder
     *
     * @class ChildViewHolder
     */
    private static class ChildViewHolder {
        /**
         * Holds the child row's views as the tag of the row; every field is set again on each
         * bind.
         */
        private LinearLayout imgLayout = null;
        private LinearLayout nextImgLayout = null;
        private ImageView radioBtnImg = null;
        private TextView groupNameText = null;
        private TextView groupLoadText = null;
        private ImageView nextImg = null;
    }
}
