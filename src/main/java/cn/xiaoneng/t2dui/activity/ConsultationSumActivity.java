package cn.xiaoneng.t2dui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultLabel;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.util.FileUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.XmlGroupParser;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.adapter.GroupListAdapter;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.api.SdkProvider;

import java.util.ArrayList;

/**
 * ConsultationSumActivity ：总结操作界面
 */
public class ConsultationSumActivity extends BaseActivity implements ExpandableListView.OnGroupExpandListener, GroupListAdapter.ChildClickListener {

	private XNExpandableListView consultList;
	private GroupListAdapter consultAdapter;
	private ArrayList<ConsultTypeGroup> consultTypes;
	private RelativeLayout finishButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultationsum);
		// Must run before initViews, which hands consultTypes to the adapter; in the other order
		// the adapter gets a null list.
		loadConsultTypes();
		initViews();

	}

	private void loadConsultTypes() {
		// Reads the consult type tree from cacheDir + "consulttype/" + userId + ".xml",
		// under the "consulttype" element.
		consultTypes = XmlGroupParser.parseGroupTree(
				FileUtils.openInputStream(GlobalParams.cacheDir+"consulttype/", GlobalParams.loginUser.userId+".xml"), "consulttype");
	}

	private void initViews()
	{
		consultList = (XNExpandableListView)findViewById(R.id.consum_list);
		consultList.setGroupIndicator(null);
		View emptyView = findViewById(R.id.consultation_sum_empty_list_layout);
		consultList.setEmptyView(emptyView);
		finishButton = (RelativeLayout) findViewById(R.id.rl_finish);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		consultList.setOnGroupExpandListener(this);
		consultAdapter = new GroupListAdapter(context, consultTypes);
		consultList.setAdapter(consultAdapter);
		consultAdapter.setListener(this);
		consultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition, long arg4) {
				// Child rows list a group's sub-groups first, then its labels. So a label index is
				// the child position minus the sub-group count: with 2 sub-groups, child 3 is
				// label 1. A sub-group's row is its own list (onNestedChildClick) and picks nothing here.
				ConsultTypeGroup typeGroup = consultTypes.get(groupPosition);
				int subSize = typeGroup.getSubGroups().size();
				if (childPosition < subSize) {
					return false;
				}
				ConsultLabel consultLabel = consultTypes.get(groupPosition).getLabels().get(childPosition - subSize);
				String consultTypeName = consultLabel.getConsult();
				String consultTypeID = consultLabel.getLabelId();
				submitChatSummary(consultTypeName, consultTypeID);
				return false;
			}
		});
	}
	
	/**
	 * leafIndex counts sub-sub-groups first, then labels. Below subsubSize it opens a folder; from
	 * subsubSize on it picks a label.
	 */
	@Override
	public void onNestedChildClick(int rootGroupIndex, int subGroupIndex,int leafIndex) {
		//step1: find the category by subGroupIndex
		
		ArrayList<ConsultTypeGroup> rootList = consultTypes;
		ConsultTypeGroup rootGroup = rootList.get(rootGroupIndex);
		ConsultTypeGroup subGroup = rootGroup.getSubGroups().get(subGroupIndex);
		ArrayList<ConsultTypeGroup> subsubList = subGroup.getSubGroups();
		int subsubSize =0;
		if(subsubList != null) {
			subsubSize = subsubList.size();
		}
		//step2: if 点击了Folder, then OK; otherwise, do nothing
		if(subsubList == null || subsubList.isEmpty() || leafIndex >= subsubSize){  //第三级不可点击
			
		}else{   //第三级可点击
			// Replaces the whole root list with this one third-level group. A new adapter is built
			// and the listener is attached again so later clicks keep reaching onNestedChildClick.
			ConsultTypeGroup thirdLevel = subsubList.get(leafIndex);
			if(consultTypes != null && !consultTypes.isEmpty()){
				consultTypes.clear();
				consultTypes.add(thirdLevel);
				consultAdapter = new GroupListAdapter(context, consultTypes);
				consultList.setAdapter(consultAdapter);
				consultAdapter.setListener(this);
			}
			
		}
		
		//step3: if点击的是leaf
		ArrayList<ConsultLabel> leafList = subGroup.getLabels();
		if(leafList == null || leafList.isEmpty() || leafIndex < subsubSize){ //不可点击
			
		}else{ //leaf可点击
			// With 3 sub-sub-groups, leafIndex 4 selects label 1.
			ConsultLabel consultLabel = leafList.get(leafIndex - subsubSize);
			String consultTypeName = consultLabel.getConsult();
			String consultTypeID = consultLabel.getLabelId();
			submitChatSummary(consultTypeName, consultTypeID);
		}
		
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapses every other group, so at most one group stays open.
		for(int i=0; i<consultTypes.size(); i++){
			if(i != groupPosition){
				consultList.collapseGroup(i);
			}
		}
	}
	
	//传送咨询类型名称和id
	private  void submitChatSummary(String  consultTypeName, String consultTypeID){
		Logger.info("ConsultationSumActivity # submitChatSummary # consultType: " + consultTypeName + "; consultTypeID: " + consultTypeID);
		SdkProvider.getInstance().sendChatSummary(consultTypeName, consultTypeID);
		// Closes the screen once a type is submitted, so one summary goes out per visit.
		finish();
	}
	
}
