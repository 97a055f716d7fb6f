/*
 * Lists the agents of one transfer group passed in the intent extras, lets the user narrow them by
 * name and, after confirmation, requests a transfer to the tapped agent and opens the chat screen.
 * The extras give the list under "transferuserlist" and the title under "transfergroupname". Each
 * change to the search text runs the adapter's filter, which replaces the rows shown. Clicks look
 * the agent up through the adapter, so the position refers to the filtered rows and not to the
 * original list.
 */
package cn.xiaoneng.t2dui.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultQuestion;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

import java.util.ArrayList;
import java.util.Locale;

public class TransferUserActivity extends ListActivity {  //具体的坐席名单
	
	private SearchView searchView = null;
	private TextView titleText = null;
	private ImageView backImg = null;
	private UserListAdapter userAdapter = null;
	private ArrayList<ConsultQuestion> userList = new ArrayList<ConsultQuestion>();
	String groupName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_transferuser);
		backImg = (ImageView)findViewById(R.id.back_img);
		titleText = (TextView)findViewById(R.id.title_text);
		searchView = (SearchView)findViewById(R.id.transfer_user_search_view);
		Bundle bundle = getIntent().getExtras();
		// Either extra may be absent: the list then stays empty, or the title is set from a null
		// groupName.
		if (bundle.containsKey("transferuserlist")) {
			userList =(ArrayList<ConsultQuestion>) bundle.getSerializable("transferuserlist");
		}
		if (bundle.containsKey("transfergroupname")) {
			groupName = bundle.getString("transfergroupname", "");
		}
		titleText.setText(groupName);
		userAdapter = new UserListAdapter(getApplicationContext(), userList);
		setListAdapter(userAdapter);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change creates a new filter. An empty query matches every name, so clearing
				// the box shows all agents again.
				userAdapter.createUserFilter().filter(newText);
				return true;
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		Logger.info("TransferUserActivity # onListItemClick # listView: " + l + "; view: " + v + "; position: " + position + "; id: " + id);
		if (userList == null || userList.isEmpty()) {
			return ;
		}
		// Taken from the adapter so that the index matches the filtered rows on screen.
		final ConsultQuestion user = userAdapter.getUser(position);
		if (user == null) {
			return ;
		}
		Resources resources = getResources();
		String messageString = String.format(resources.getString(R.string.xncustomerui_transfer_reception_tip_2), user.getUserName());
	
		new ConfirmDialog(this, R.style.XNDialog, messageString, resources.getString(R.string.xnchatui_ok_tip), 
				resources.getString(R.string.xnchatui_cancel_tip), new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm(String data) {
				// Runs only on confirm: the transfer request is sent first and then the chat
				// screen opens. Cancel does nothing.
				SdkProvider.getInstance().requestTransfer(0, user.getUserId(), user.getUserName(),"");
				Intent intent = new Intent(TransferUserActivity.this, ChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			@Override
			public void onCancel(String data) {
			}
		}).show();	
	}
	
	/**
	 * users holds the rows on display and is replaced by each filter result. allUsers keeps
	 * the full source list.
	 */
	private static class UserListAdapter extends BaseAdapter {
		
		private Context context = null;
		private ArrayList<ConsultQuestion> users = null;
		private ArrayList<ConsultQuestion> allUsers = null;
		
		@Override
		public Object getItem(int position) { 
			return getUser(position);
		}
		
		public UserListAdapter(Context context, ArrayList<ConsultQuestion> users) {
			this.context = context;
			this.users = users;
		}

		@Override
		public int getCount() {
			return users != null ? users.size() : 0;
		}

		public ConsultQuestion getUser(int position) {
			return users != null ? users.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.transfer_user_item, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.transfer_user_name);
			viewHolder.loadView = (TextView)convertView.findViewById(R.id.transfer_user_load);
			String name = users.get(position).getUserName();
			String userLoad = users.get(position).getUserLoad();
			String userTotalRate = users.get(position).getUserTotalRate();
			// The load text for a row comes from the agent's load, or from the total rate when the
			// load is empty.
			String load = buildLoadText(context, userLoad,userTotalRate);
			viewHolder.nameView.setText(name);
			viewHolder.loadView.setText(load);
			return convertView;
		}
		
		/**
		 * 优先用userLoad，其次用userTotalRate，生成负载文字
		 */
		private String buildLoadText(Context context, String userLoad,String userTotalRate) {
			
			// load starts as "", so a missing load and rate, or a formatting error, all give an
			// empty load text.
			String load = null;
			try {
				load = "";
	
					String loadFormat = context.getResources().getString(R.string.xn_transfer_load_format);
					// Load takes precedence: with userLoad "3" and rate "80" the format gets "3",
					// and with an empty userLoad it gets "80".
					if (userLoad != null && !userLoad.isEmpty()) {
						load = String.format(loadFormat, userLoad);
					}else if(userTotalRate != null && !userTotalRate.isEmpty()){
						load = String.format(loadFormat, userTotalRate);
					}

			} catch (Exception e) {
			}
			
			return load;
		}
		
		public Filter createUserFilter() {
			
			return new Filter() {
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<ConsultQuestion> resultUsers = new ArrayList<ConsultQuestion>();
					// On the first filter run, allUsers takes the list shown at that time, which
					// is the full list. Later queries then search all agents and not the previous
					// result.
					if (allUsers == null) {
						allUsers = users; 
					}
					if (constraint == null) {
						return filterResults;
					}
					// Matching is a case-insensitive substring test on the user name in the
					// default locale: the query "ag" matches "Agent01" and "MAGE".
					String query = constraint.toString().toLowerCase(Locale.getDefault());
					if (allUsers != null && allUsers.size() > 0) {
						for (ConsultQuestion cq : allUsers) {
							if (cq.getUserName().toLowerCase(Locale.getDefault()).contains(query)) {
								resultUsers.add(cq);
							}
						}
					}
					filterResults.values = resultUsers;
					return filterResults;
				}
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread after performFiltering. It swaps in the result list as
					// the rows shown and redraws the list.
					users = (ArrayList<ConsultQuestion>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		
		/**
		 * Holds the two text views of a row. getView stores it as the row's tag, so a recycled row
		 * brings its holder with it.
		 */
		class ViewHolder {
			private TextView nameView = null;
			private TextView loadView = null;
		}
	}
}
