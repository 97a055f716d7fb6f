/*
 * Lists reception groups for a transfer and lets the user pick one entry. Tapping the button then
 * asks for confirmation before sending a transfer request and opening ChatActivity. The lifecycle
 * matches the administration tab: the callback is registered in onCreateView, the views are bound
 * in onActivityCreated with a list request of type 1, and onListLoaded refills receptionGroupList
 * on the view's thread. The child-click listener stores the choice in selectedGroup, and the
 * button listener reads it. With nothing chosen the button does nothing, and a choice with no
 * users only shows a toast.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.ToastHelper;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2dui.adapter.TransferReceptionAdapter;
import cn.xiaoneng.t2dui.api.ListCallback;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

import java.util.ArrayList;

public class TransferReceptionFragment extends Fragment implements ListCallback {

	private SearchView receptionSearchView = null;
	private Button transferGroupButton = null;
	private XNExpandableListView receptionListView = null;
	private TransferReceptionAdapter receptionAdapter = null;
	/**
	 * Backs the adapter. It is cleared and refilled in place by onListLoaded and indexed by group
	 * position on child clicks.
	 */
	private ArrayList<ConsultCategory> receptionGroupList = new ArrayList<ConsultCategory>();
	/**
	 * Null until a child of a group with entries is clicked. onListLoaded does not clear it, so it
	 * survives list reloads.
	 */
	private ConsultInfo selectedGroup = null;
	/**
	 * Shows the no-users toast from the button listener.
	 */
	private ToastHelper tipHelper = new ToastHelper();

	// 注册列表回调并加载布局
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The callback is registered before the views are looked up. A list that arrives before
		// onActivityCreated is dropped by the null list view check in onListLoaded.
		MessageHandler.getInstance().setReceptionCallback(this);

		return inflater.inflate(R.layout.fragment_reception_group, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		receptionSearchView = (SearchView) getView().findViewById(
				R.id.transfer_reception_search_view);
		transferGroupButton = (Button) getView().findViewById(
				R.id.transfer_reception_group_btn);
		receptionListView = (XNExpandableListView) getView().findViewById(
				R.id.reception_list_view);
		receptionListView.setEmptyView(getView().findViewById(
				R.id.reception_empty_list_layout));

		receptionAdapter = new TransferReceptionAdapter(getActivity(),
				receptionGroupList);
		receptionListView.setAdapter(receptionAdapter);
		// Single choice mode keeps only one row checked, which matches the single selectedGroup
		// field.
		receptionListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

		// 加载列表数据
		T2DConnectionManager.getInstance().requestTransferUserList(1);

		receptionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// The highlight is set by group and child position before selectedGroup is
				// updated.
				receptionAdapter
						.setSelectedPosition(groupPosition, childPosition);
				receptionAdapter.notifyDataSetChanged();

				// The button background changes after any child click, even when the click leaves
				// selectedGroup unchanged.
				transferGroupButton.setBackground(getResources().getDrawable(
						R.drawable.transfer_reception_group_btn_color));

				ArrayList<ConsultInfo> infos = receptionGroupList
						.get(groupPosition).getGroups();
				// selectedGroup changes only when the clicked group has infos. Otherwise the
				// earlier selection stays. The adapter highlight and the button background are
				// updated before this check, so they change even when no group is stored.
				if (infos == null || infos.isEmpty()) {
					return false;
				} else {
					// childPosition indexes straight into the clicked group's infos.
					selectedGroup = infos.get(childPosition);
				}

				return false;
			}
		});

		transferGroupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/**
				 * 获取列表中点击的item，并给出提示框是否确定转移到该用户
				 */
				if (selectedGroup != null) {
					// A chosen group whose user list is null or empty gets the first tip and no
					// dialog.
					if (selectedGroup.getUserList() == null
							|| selectedGroup.getUserList().isEmpty()) {
						tipHelper.show(getActivity(), getResources().getString(
								R.string.xncustomerui_transfer_reception_tip_1));
					} else {

						Resources resources = getResources();
						// The confirm text is the second tip formatted with the chosen group's
						// name.
						String message = String
								.format(resources
										.getString(R.string.xncustomerui_transfer_reception_tip_2),
										selectedGroup.getGroupName());
						String confirmString = resources
								.getString(R.string.xnchatui_ok_tip);
						String cancelString = resources
								.getString(R.string.xnchatui_cancel_tip);

						ConfirmDialog dialog = new ConfirmDialog(getActivity(),
								R.style.XNDialog, message, confirmString,
								cancelString,
								new ConfirmDialog.ConfirmDialogListener() {

									// Cancelling only closes the dialog, so selectedGroup stays as
									// it was.
									@Override
									public void onCancel(String notes) {
									}

									// Confirming sends a transfer request with code 3, the group
									// id and name, and an empty string. It then starts
									// ChatActivity in a new task. selectedGroup is read at confirm
									// time, not when the dialog was built.
									@Override
									public void onConfirm(String notes) {

										// 发出转接请求
										SdkProvider
												.getInstance()
												.requestTransfer(
														3,
														selectedGroup.getGroupId(),
														selectedGroup
																.getGroupName(),
														"");

										// 进入会话界面
										Intent intent = new Intent(getActivity(),
												ChatActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								});
						// The dialog is built anew on each tap of the button.
						dialog.show();
					}

				}

			}
		});

		receptionSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {

						if (receptionAdapter != null) {
							// Each text change is passed to filterData. True is returned only when
							// the adapter exists.
							receptionAdapter.filterData(newText);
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

		Logger.log("TransferReceptionFragment # transferUserList # groupType: "
				+ groupType
				+ "; list: "
				+ list
				+ "; receptionListView: "
				+ receptionListView
				+ "; receptionAdapter: " + receptionAdapter);

		// A null or empty result is ignored, so the previous rows and any selectedGroup remain.
		if (list != null && list.size() > 0) {
			if (receptionListView != null) {
				// The refill runs through post on the view's thread, where the adapter is then
				// told to redraw.
				receptionListView.post(new Runnable() {

					@Override
					public void run() {
						receptionGroupList.clear();
						receptionGroupList.addAll(list);

						if (receptionAdapter != null)
							receptionAdapter.notifyDataSetChanged();
					}
				});
			}
		}

	}

}
