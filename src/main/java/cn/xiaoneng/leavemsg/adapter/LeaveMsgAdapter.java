/*
 * List adapter that turns leave messages into rows with a shortened customer name, a shortened
 * content preview and the formatted creation time. Each row view is inflated once and then reused
 * through a ViewHolder stored in its tag. The list is kept by reference, so changes the caller
 * makes to it appear after notifyDataSetChanged.
 */
package cn.xiaoneng.leavemsg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.leavemsg.LeaveMsg;
import cn.xiaoneng.t2dui.format.TimeUtils;

import java.util.List;

public class LeaveMsgAdapter extends BaseAdapter {
    private Context context;
    private List<LeaveMsg> leaveMsgs;

    public LeaveMsgAdapter(Context context, List<LeaveMsg> leaveMsgs) {
        this.leaveMsgs = leaveMsgs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return (null != leaveMsgs) ? leaveMsgs.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // With no list this returns the Integer 0 rather than null. getCount is 0 in that case, so
        // no item is requested.
        return (null != leaveMsgs) ? leaveMsgs.get(i) : 0;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids move when items are inserted or removed.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Uses leaveMsgs without a null check. This is only reached when getCount is above 0.
        Logger.log("留言信息", "_leavemsglist.size()=" + leaveMsgs.size());
        LeaveMsg leaveMsg = leaveMsgs.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout params on the root of leavemsg_item are not
            // applied; the SuppressLint above silences that lint warning.
            convertView = LayoutInflater.from(context).inflate(R.layout.leavemsg_item, null);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_leavemsginfo_item);
            holder.goIcon = (ImageView) convertView.findViewById(R.id.iv_go_leaveinfo);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_nname);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_ncontent);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = leaveMsg.getCustomerName();
        // Names under 20 characters show in full. Longer ones are cut to their first 19, so a
        // 20-character name loses its last character.
        if (name.length() < 20) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText(name.substring(0, 19));
        }
        String content = leaveMsg.getContent();
        // Content over 8 characters shows its first 8 plus "...": "hello world" becomes "hello
        // wo...". Content of 8 or fewer characters shows as is.
        if (content.length() > 8) {
            String str = content.substring(0, 8);
            holder.contentView.setText(str + "...");
        } else {
            holder.contentView.setText(content);
        }
        holder.timeView.setText(TimeUtils.getInstance().formatDateTime(TimeUtils.getInstance().padTimestamp(leaveMsg.getCreateTime())));
        return convertView;
    }


    /**
     * Caches the row's views, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView nameView;
        TextView contentView;
        TextView timeView;
        ImageView goIcon;
        RelativeLayout itemLayout;
    }
}
