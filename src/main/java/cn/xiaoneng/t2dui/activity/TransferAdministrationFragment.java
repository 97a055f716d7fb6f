/*
 * Shows the administration transfer groups in a searchable expandable list. onCreateView registers
 * the fragment as MessageHandler's administration callback. onActivityCreated binds the views to
 * an adapter over groupList and requests the list with type 0. onListLoaded refills groupList on
 * the list view's thread and refreshes the adapter. Tapping a child opens TransferUserActivity
 * with that entry's user list and group name, and typing in the search box filters the adapter.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2dui.adapter.TransferReceptionAdapter;
import cn.xiaoneng.t2dui.api.ListCallback;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.view.XNExpandableListView;

import java.util.ArrayList;

public class TransferAdministrationFragment extends Fragment implements
		ListCallback {

	private SearchView administrationSearchView = null;
	private XNExpandableListView administrationListView = null;
	private TransferReceptionAdapter administrationAdapter = null;
	/**
	 * The adapter is built over this same list object. onListLoaded therefore clears and refills
	 * it in place, and notifyDataSetChanged then shows the new rows.
	 */
	private ArrayList<ConsultCategory> groupList = new ArrayList<ConsultCategory>();

	// 注册列表回调并加载布局
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The callback is registered before the layout is inflated, so onListLoaded can arrive
		// before onActivityCreated has looked up the views. In that case the null list view check
		// drops the result.
		MessageHandler.getInstance().setAdministrationCallback(this);

		return inflater.inflate(R.layout.fragment_administration_group,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		administrationSearchView = (SearchView) getView()
				.findViewById(R.id.transfer_administration_search_view);
		administrationListView = (XNExpandableListView) getView()
				.findViewById(R.id.administration_list_view);
		administrationListView.setEmptyView(getView().findViewById(
				R.id.administration_empty_list_layout));

		administrationAdapter = new TransferReceptionAdapter(getActivity(),
				groupList);
		administrationListView.setAdapter(administrationAdapter);

		// 加载列表数据
		T2DConnectionManager.getInstance().requestTransferUserList(0);

		administrationListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				Intent intent = new Intent(getActivity(), TransferUserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// groupPosition and childPosition index straight into groupList and its groups.
				// When info is null, the activity starts with an empty extras bundle.
				ConsultCategory category = groupList.get(groupPosition);
				ConsultInfo info = category.getGroups().get(childPosition);

				Bundle b = new Bundle();
				if (info != null) {
					b.putSerializable("transferuserlist", info.getUserList());
					b.putString("transfergroupname", info.getGroupName());
				}

				intent.putExtras(b);
				startActivity(intent);

				// Returning false reports the click as not consumed by this listener.
				return false;
			}
		});

		administrationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting the query is left to SearchView's default handling. Filtering happens
				// on each text change instead.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (administrationAdapter != null) {
					// Each text change, including an empty string, is passed to filterData. True
					// is returned only when the adapter exists.
					administrationAdapter.filterData(newText);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	public void onListLoaded(final int groupType,
			final ArrayList<ConsultCategory> list) {

		Logger.log("TransferAdministrationFragment # transferUserList # groupType: "
				+ groupType
				+ "; list: "
				+ list
				+ "; administrationListView: "
				+ administrationListView
				+ "; administrationAdapter: " + administrationAdapter);

		// A null or empty result is ignored, so the rows already shown stay in place.
		if (list != null && list.size() > 0) {
			if (administrationListView != null) {
				// post queues the refill on the thread that owns the view, so groupList and the
				// adapter are changed there rather than on the caller's thread.
				administrationListView.post(new Runnable() {

					@Override
					public void run() {
						groupList.clear();
						groupList.addAll(list);

						if (administrationAdapter != null)
							administrationAdapter.notifyDataSetChanged();
					}
				});
			}
		}

	}

}
