/*
 * Shows every leave message in a list. On activity creation it registers itself in the first of
 * the three listener slots of LeaveMsgManager, binds the list view to a LeaveMsgAdapter over its
 * own leaveMsgs list, and opens a detail screen when a row is tapped. Later onListLoaded callbacks
 * replace the list contents only for loads tagged type 1.
 */
package cn.xiaoneng.leavemsg.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.leavemsg.LeaveMsg;
import cn.xiaoneng.leavemsg.adapter.LeaveMsgAdapter;
import cn.xiaoneng.leavemsg.data.ListListener;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.tchatui.uiview.XNListView;

import java.util.ArrayList;
import java.util.List;

public class AllLeaveMsgFragment extends Fragment implements ListListener
{
	XNListView listView;
	LeaveMsgAdapter adapter;
	/**
	 * Passed to the adapter once. onListLoaded later clears and refills this same list in place,
	 * then calls notifyDataSetChanged.
	 */
	List<LeaveMsg> leaveMsgs = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_leavemsg_all, container, false);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LeaveMsgManager.setListListeners(this, null, null);
		listView = (XNListView) getView().findViewById(R.id.leavelist_all);
		listView.setEmptyView(getView().findViewById(R.id.all_leave_msg_empty_list_layout));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (leaveMsgs != null)
				{
					// The clicked position is reduced by one before indexing, so row 1 opens
					// element 0.
					LeaveMsgManager.openDetail(view.getContext(), leaveMsgs.get(position - 1));
				}
			}
		});
		adapter = new LeaveMsgAdapter(getView().getContext(), leaveMsgs);
		listView.setAdapter(adapter);
	}

	@Override
	public void onListLoaded(final int type, final List<LeaveMsg> msgs)
	{
		if (type == 1 && msgs != null)
		{
			// Posting to the list view runs the replace-and-notify on the UI thread, whatever
			// thread delivered the callback.
			listView.post(new Runnable()
			{

				@Override
				public void run()
				{
					leaveMsgs.clear();
					leaveMsgs.addAll(msgs);
					Logger.log("留言信息", "_leavemsglist_all.size()="+leaveMsgs.size());
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
