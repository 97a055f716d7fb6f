/*
 * Shows one pending leave message passed in the intent and lets the agent pick a reply channel and
 * submit a handling note. onCreate reads the message, binds views and listeners, and fills the
 * views. It then picks the starting reply tab from the phone and mail shown. While the screen is
 * resumed, a Timer polls the network type and posts to networkHandler, which keeps
 * networkAvailable and the offline banner in step; submit is refused with a toast until a check
 * reports a network. Submitting stores the trimmed note on the message, hands it with replyType to
 * LeaveMsgManager and closes the screen.
 */
package cn.xiaoneng.leavemsg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.leavemsg.LeaveMsg;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.format.TimeUtils;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 待处理留言详情Activity.
 */
public class LeaveMsgWaitActivity extends BaseActivity
{
	private TextView targetKfNameView = null;
	private TextView leaveWebpageUrlView = null;
	private TextView customerNameView;
	private TextView contentView;
	private TextView createTimeView;
	private TextView customerPhoneView;
	private TextView customerMailView;
	private TextView msgReplyView;
	private TextView emailReplyView;
	private TextView noHandleView;
	private EditText dealContentEdit;
	private Button submitButton;
	private RelativeLayout finishWaitLayout;
	private FrameLayout networkStatusLayout = null;

	/**
	 * Null if the intent carried no "leavemsginfo" extra; showLeaveMsgDetails then fills nothing.
	 */
	private LeaveMsg leaveMsg;
	/** 选中的回复方式： 0. 短信回复；1. 邮件回复；2. 无需回复 */
	private int replyType = 0;

	/**
	 * Created in onResume and cancelled in onPause, so polling runs only while the screen is in
	 * the foreground.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Starts false for a new screen, so a submit tapped before the first check at 1000 ms is
	 * refused.
	 */
	private boolean networkAvailable = false;

	/**
	 * Built on the thread that creates the activity, so messages sent from the timer thread are
	 * handled where views may be touched. A what of 1 means getNetworkType reported 0 (no
	 * network); a what of 2 means any other type.
	 */
	private Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 1:
					networkAvailable = false;
					if (networkStatusLayout != null)
					{
						networkStatusLayout.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					networkAvailable = true;
					if (networkStatusLayout != null)
					{
						networkStatusLayout.setVisibility(View.GONE);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_leave_detail_info_wait);

		// Order matters: the message must be read before showLeaveMsgDetails fills the views.
		// checkReplyEnabled reads phone and mail back from those views, so it must come last.
		readLeaveMsg();
		bindViews();
		showLeaveMsgDetails();
		checkReplyEnabled();
		leaveWebpageUrlView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = leaveWebpageUrlView.getText().toString();
				// A blank url opens nothing; otherwise the displayed text is passed to the in-app
				// browser as "urlintextmsg".
				if (url != null && !url.trim().isEmpty()) {
					Intent intentToExplorer = new Intent(v.getContext(), XNExplorerActivity.class);
					intentToExplorer.putExtra("urlintextmsg", url);
					v.getContext().startActivity(intentToExplorer);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled Timer cannot be scheduled again, so each resume builds a fresh Timer and
		// task.
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				int networkType = ChatUtils.getNetworkType(getApplicationContext());
				if (networkType == 0) {
					String hintStr = getApplicationContext().getResources()
							.getString(R.string.no_network);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = hintStr;
					networkHandler.sendMessage(msg);
				} else {
					networkHandler.sendEmptyMessage(2);
				}
			}
		};
		// The first check runs after 1000 ms, then every 3000 ms.
		timer.schedule(timerTask, 1000, 3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (timerTask != null)
		{
			timerTask = null;
		}
	}

	private void readLeaveMsg() {
		leaveMsg = (LeaveMsg) getIntent().getSerializableExtra("leavemsginfo");
	}

	private void bindViews() {
		finishWaitLayout = (RelativeLayout) findViewById(R.id.rl_finish_wait);
		customerNameView = (TextView) findViewById(R.id.r_customername);
		contentView = (TextView) findViewById(R.id.r_content);
		createTimeView = (TextView) findViewById(R.id.r_createtime);
		customerPhoneView = (TextView) findViewById(R.id.r_customerphone);
		customerMailView = (TextView) findViewById(R.id.r_customermail);
		targetKfNameView = (TextView) findViewById(R.id.target_kf_name);
		leaveWebpageUrlView = (TextView) findViewById(R.id.leave_webpage_url);
		msgReplyView = (TextView) findViewById(R.id.msg_reply);
		emailReplyView = (TextView) findViewById(R.id.email_reply);
		noHandleView = (TextView) findViewById(R.id.no_handle);
		dealContentEdit = (EditText) findViewById(R.id.et_dealcontent);
		submitButton = (Button) findViewById(R.id.leave_submit);
		networkStatusLayout = (FrameLayout) findViewById(R.id.network_status_layout);
		bindListeners();
	}

	private void bindListeners() {
		finishWaitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		msgReplyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				updateReplyTabs(0);
			}
		});

		emailReplyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				updateReplyTabs(1);
			}
		});

		noHandleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				updateReplyTabs(2);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!networkAvailable) {
					String hintStr = getApplicationContext().getResources().getString(R.string.no_network);
					Toast.makeText(LeaveMsgWaitActivity.this, hintStr, Toast.LENGTH_SHORT).show();
				} else {
					// The note is trimmed, and an empty note is still sent. finish is called as
					// soon as sendHandleResult returns.
					leaveMsg.setDealContent(dealContentEdit.getText().toString().trim());
					LeaveMsgManager.sendHandleResult(LeaveMsgWaitActivity.this, leaveMsg, replyType);
					finish();
				}
			}
		});
	}

	/**
	 * 更新回复方式的状态.
	 */
	private void updateReplyTabs(int rid)
	{
		// The selected tab rid gets the valution background and white text. Each other tab gets
		// valution2; the phone and mail tabs are also greyed and made unclickable when the
		// matching contact text is empty. Example: with phone set, mail empty and rid 0, the SMS
		// tab is white, the mail tab grey and unclickable, and the no-reply tab black.
		replyType = rid;
		String phone = customerPhoneView.getText().toString().trim();
		String mail = customerMailView.getText().toString().trim();

		if (rid == 0) {
			msgReplyView.setBackgroundResource(R.drawable.valution);
			msgReplyView.setTextColor(getResources().getColor(R.color.xn_white));
		} else {
			msgReplyView.setBackgroundResource(R.drawable.valution2);
			if (phone.isEmpty()) {
				msgReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
				msgReplyView.setClickable(false);
			} else {
				msgReplyView.setTextColor(getResources().getColor(R.color.xn_black));
				msgReplyView.setClickable(true);
			}
		}

		if (rid == 1) {
			emailReplyView.setBackgroundResource(R.drawable.valution);
			emailReplyView.setTextColor(getResources().getColor(R.color.xn_white));
		} else {
			emailReplyView.setBackgroundResource(R.drawable.valution2);
			if (mail.isEmpty()) {
				emailReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
				emailReplyView.setClickable(false);
			} else {
				emailReplyView.setTextColor(getResources().getColor(R.color.xn_black));
				emailReplyView.setClickable(true);
			}
		}

		// The no-reply tab has no contact to check, so it is never greyed or made unclickable
		// here.
		if (rid == 2) {
			noHandleView.setBackgroundResource(R.drawable.valution);
			noHandleView.setTextColor(getResources().getColor(R.color.xn_white));
		} else {
			noHandleView.setBackgroundResource(R.drawable.valution2);
			noHandleView.setTextColor(getResources().getColor(R.color.xn_black));
		}
	}

	private void showLeaveMsgDetails() {
		// With no message the views are left as inflated.
		if (leaveMsg == null) return;
		String targetKfName = ChatUtils.getKfId(leaveMsg.getTargetKf());
		targetKfNameView.setText(targetKfName);
		
		String leaveWebpageUrl = leaveMsg.getWebpageUrl();
		// A non-blank url is coloured blue across its full length; blank or null text is set as
		// is.
		if (leaveWebpageUrl != null && !leaveWebpageUrl.trim().isEmpty()) {
			SpannableStringBuilder clickableMessage = new SpannableStringBuilder(leaveWebpageUrl);
			clickableMessage.setSpan(new ForegroundColorSpan(Color.BLUE), 
					0, leaveWebpageUrl.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			leaveWebpageUrlView.setText(clickableMessage);
		} else {
			leaveWebpageUrlView.setText(leaveWebpageUrl);
		}

		customerNameView.setText(leaveMsg.getCustomerName());
		contentView.setText(leaveMsg.getContent());
		// The raw create time goes through padTimestamp before formatDateTime turns it into
		// display text.
		createTimeView.setText(TimeUtils.getInstance().formatDateTime(TimeUtils.getInstance().padTimestamp(leaveMsg.getCreateTime())));
		customerPhoneView.setText(leaveMsg.getCustomerPhone());
		customerMailView.setText(leaveMsg.getCustomerMail());
	}

	/**
	 * 根据客户留下的电话和邮箱设置可用的回复方式.
	 */
	private void checkReplyEnabled() {
		// There are four cases. Phone only selects tab 0, mail only selects tab 1, and neither
		// selects tab 2 with both contact tabs greyed. With both present no call is made, so
		// replyType stays 0 and the tabs keep the look they were inflated with.
		try {
			String phone = customerPhoneView.getText().toString().trim();
			String mail = customerMailView.getText().toString().trim();
			if (!phone.isEmpty()) {
				if (mail.isEmpty()) {
					updateReplyTabs(0);
					emailReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
					emailReplyView.setClickable(false);
				}
			}
			if (phone.isEmpty()) {
				if (!mail.isEmpty()) {
					updateReplyTabs(1);
					msgReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
					msgReplyView.setClickable(false);
				}
			}
			if (phone.isEmpty() && mail.isEmpty()) {
				updateReplyTabs(2);
				msgReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
				msgReplyView.setClickable(false);
				emailReplyView.setTextColor(getResources().getColor(R.color.xn_edge));
				emailReplyView.setClickable(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
