/*
 * Shows the quick-reply phrases cached for the logged-in user as an expandable list and sends the
 * tapped phrase through the SDK. loadPhrases parses the per-user XML file into phraseGroups, which
 * both the adapter and the child click handler index by group and child position. The list must
 * therefore be loaded before the adapter is built. Only one group stays expanded at a time, and
 * sending a reply closes the screen.
 */
package cn.xiaoneng.t2dui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultGroup;
import cn.xiaoneng.util.FileUtils;
import cn.xiaoneng.util.XmlGroupParser;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.adapter.ExpandableGroupAdapter;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.api.SdkProvider;

import java.util.List;

/**
 * 快捷回复界面
 */
public class PhraseBookActivity extends BaseActivity {

	List<ConsultGroup> phraseGroups;
	private ExpandableGroupAdapter phraseAdapter;
	private XNExpandableListView phraseList;
	private RelativeLayout finishButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phrasebook);
		initViews();
	}

	private void initViews() {
		phraseList = (XNExpandableListView) findViewById(R.id.phasebook_list);
		View emptyView = findViewById(R.id.phrase_book_empty_list_layout);
		phraseList.setEmptyView(emptyView);
		finishButton = (RelativeLayout) findViewById(R.id.rl_finish);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Must run before the adapter is created, because the adapter is built from phraseGroups.
		loadPhrases();
		phraseAdapter = new ExpandableGroupAdapter(phraseGroups, this);

		phraseList.setAdapter(phraseAdapter);
		phraseList.setGroupIndicator(null);
		phraseList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition, long arg4) {

				// Any exception in the lookup or the send is swallowed, so the screen stays open
				// and nothing is sent.
				try {
					String message = phraseGroups.get(groupPosition).getResponses().get(childPosition).getResponse();
					// Text up to and including the first "】" is dropped: "【Hi】Hello】there" sends
					// "Hello】there".
					if (message.contains("】")) {
						String[] messages = message.split("】", 2);
						if (messages != null && messages.length > 0)
							message = messages[1];
					}
					SdkProvider.getInstance().sendQuickReply(message);
					finish();
				} catch (Exception e) {
				}

				return false;
			}
		});
		phraseList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other group, so expanding one group closes the one that was open
				// before.
				for(int i=0; i<phraseAdapter.getGroupCount(); i++){
					if(groupPosition != i){
						phraseList.collapseGroup(i);
					}
				}
			}
		});
	}

	private void loadPhrases()
	{
		phraseGroups = XmlGroupParser.parseGroups(FileUtils.openInputStream(GlobalParams.cacheDir+"fastreply/", GlobalParams.loginUser.userId+".xml"), "replymessage");
	}

}
