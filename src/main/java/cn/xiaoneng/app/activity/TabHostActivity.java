package cn.xiaoneng.app.activity;

import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.XNApplication;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.format.NotificationHelper;
import cn.xiaoneng.t2dui.api.UiEventListener;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog.ConfirmDialogListener;
import cn.xiaoneng.xpush.XPushManager;

import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.android.agoo.mezu.MeizuRegister;

/**
 * Hosts the three bottom tabs. It receives unread counts and navigation requests from the SDK as
 * its UiEventListener.
 */
public class TabHostActivity extends TabActivity implements UiEventListener {
	/**
	 * Assigned near the end of onCreate. The static layouts let MoreActivity change the tab tip,
	 * but only after initTabs() has run; before that moreCountLayout is null.
	 */
	public static TabHostActivity instance = null;
	private static RelativeLayout leaveMsgCountLayout = null;
	private static RelativeLayout moreCountLayout = null;
	private static TextView leaveMsgCountText = null;
	
	// 底部导航标题
	private String[] tabTitles = new String[] {"咨询","留言","我的"};
	
	// 底部导航页面
	private Object[] tabActivities = { ConsultationActivity.class, LeaveMsgHandleActivity.class, MoreActivity.class };
	
	// 底部导航图标
	private int[] tabIcons = new int[] {R.drawable.item2, R.drawable.item4, R.drawable.item5};
	
	private TabHost tabHost = null;
	private TabHost.TabSpec tabSpec = null;
	private RelativeLayout consultationCountLayout = null;
	private TextView consultationCountText = null;
	
	private View tabView = null;
	// 自动登录
	private Timer autoLoginTimer = null;
	private TimerTask autoLoginTimerTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("TabHostActivity # onCreate ......");
		setContentView(R.layout.activity_tabhost);
		
		// Registered before any login call so SDK callbacks reach this activity.
		SdkFacadeImpl.getInstance().setListener(this);
		
		// 基本推送配置
		XPushManager.setNotificationClickActivity(getApplicationContext(), WelcomeActivity.class);
		XPushManager.setNotificationShowIconId(getApplicationContext(), 0);
		XPushManager.setNotificationTitle(getApplicationContext(), getResources().getString(R.string.app_name));
		
		// 小米推送配置
		XPushManager.setXiaomiPushEnabled(getApplicationContext(), true);
		XPushManager.setXiaomiAppInfo(getApplicationContext(), getApplicationContext().getPackageName(), "XIAOMI_APP_ID", "XIAOMI_APP_KEY");
		
		// 华为推送配置
		XPushManager.setHuaweiPushEnabled(getApplicationContext(), true);
		XPushManager.setHuaweiAppId(getApplicationContext(), "HUAWEI_APP_ID");
		
		// 魅族推送配置
		MeizuRegister.register(getApplicationContext(), "appId", "meizuAppKey");
		
		// 自动登录处理
		Intent intent = getIntent();
		if(intent != null) {
			if(intent.hasExtra("autologin")) {
				boolean isAutoLogin = intent.getBooleanExtra("autologin", false);
				Logger.debug("TabHostActivity # onCreate # isAutoLogin: " + isAutoLogin);
				// 如果是自动登录
				if(isAutoLogin) {
					// 获取accountInfo
					// Only when the "autologin" extra is true: the saved account is loaded and
					// logged in right away.
					GlobalParams.loginUser = AppGlobals.loadCurrentLoginUser();
					
					// 登录传输层
					SdkFacadeImpl.getInstance().login(GlobalParams.loginUser.siteId, GlobalParams.loginUser.pureUserId, GlobalParams.loginUser.password, null);
					
					// 网络不可达(开启定时器处理)
					if (ChatUtils.getNetworkType(getApplicationContext()) == 0) {
						// While the network is unreachable, a retry runs 1 s after onCreate and
						// then every 1 s. Once the network is back, it logs in again and cancels
						// its own timer, which a Timer task may do from run().
						autoLoginTimer = new Timer();
						autoLoginTimerTask = new TimerTask() {
							@Override
							public void run() {
								// 如果网络可达
								if (ChatUtils.getNetworkType(getApplicationContext()) != 0) {
									GlobalParams.loginUser = AppGlobals.loadCurrentLoginUser();
									// 自动登录传输层
									SdkFacadeImpl.getInstance().login(GlobalParams.loginUser.siteId, GlobalParams.loginUser.pureUserId, GlobalParams.loginUser.password, null);
									
									if(autoLoginTimer != null){
										autoLoginTimer.cancel();
										autoLoginTimer = null;
									}
									if(autoLoginTimerTask != null) {
										autoLoginTimerTask = null;
									}
								}
							}
						};
						if(autoLoginTimer!=null && autoLoginTimerTask!=null) {
							autoLoginTimer.schedule(autoLoginTimerTask, 1000 ,1000);
						}
					}
				}
			}
		}
		
		instance = this;
		tabHost = getTabHost();
		initTabs();
		
		// 检查更新
		PgyUpdateManager.register(TabHostActivity.this,	new UpdateManagerListener() {
			@Override
			public void onUpdateAvailable(final String result) {
				setMoreTipVisible(true);
			}
			
			@Override
			public void onNoUpdateAvailable() {
				setMoreTipVisible(false);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("TabHostActivity # onResume ......");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("TabHostActivity # onPause ......");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("TabHostActivity # onDestroy ......");
		if(autoLoginTimer != null){
			autoLoginTimer.cancel();
			autoLoginTimer = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	// 初始化导航信息
	private void initTabs() {
		consultationCountLayout = (RelativeLayout) findViewById(R.id.consultation_count_layout);
		leaveMsgCountLayout = (RelativeLayout) findViewById(R.id.leavemsg_count_layout);
		moreCountLayout = (RelativeLayout) findViewById(R.id.more_count_layout);
		
		consultationCountText = (TextView) findViewById(R.id.tab_consultation_count_text);
		leaveMsgCountText =  (TextView) findViewById(R.id.tab_leavemsg_count_text);
		consultationCountLayout.setVisibility(View.INVISIBLE);
		leaveMsgCountLayout.setVisibility(View.INVISIBLE);
		moreCountLayout.setVisibility(View.INVISIBLE);
		
		// tabTitles, tabActivities and tabIcons are indexed together and must have the same
		// length. Each tab's tag is its index as a string, which setTabSelected parses back.
		for (int i = 0; i < tabTitles.length; i++) {
			tabSpec = tabHost.newTabSpec(String.valueOf(i));
			Intent in = new Intent(TabHostActivity.this, (Class<?>) tabActivities[i]);
			// REORDER_TO_FRONT brings an existing instance of the tab's activity forward instead
			// of stacking a new one.
			in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			tabSpec.setContent(in);
			
			tabView = LayoutInflater.from(TabHostActivity.this).inflate(R.layout.tab_mini, null);
			ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tab_mini_label);
			TextView tabName = (TextView) tabView.findViewById(R.id.tabmini_customername_text);
			// Tab 0 starts highlighted to match setCurrentTab(0) below.
			if(i == 0) {
				tabName.setTextColor(getResources().getColor(R.color.customername_text_color));
			}
			tabIcon.setImageResource(tabIcons[i]);
			tabName.setText(tabTitles[i]);
			tabName.setTextSize(13);
			tabSpec.setIndicator(tabView);
			tabHost.addTab(tabSpec);
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTabSelected(tabId);
			}
		});
		tabHost.setCurrentTab(0);
	}
	
	/**
	 * Only type 1, the leave-message count, is handled. For example, 0 or less hides the badge, 1
	 * to 9 shows the digit, and 10 or more shows "N".
	 */
	@Override
	public void onLeaveMsgCountChanged(int type, int count) {
		// 只处理类型1（留言数量）
		switch (type) {
		case 1:
			try {
				if(count > 0) {
					if(count > 9) {
						leaveMsgCountText.setText("N");
					} else {
						leaveMsgCountText.setText(""+count);
					}
					leaveMsgCountLayout.setVisibility(View.VISIBLE);
				} else {
					leaveMsgCountLayout.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	// 在“我的”模块是否需要显示更新提示
	public static void setMoreTipVisible(boolean visible) {
		if (visible) {
			// 需要更新
			moreCountLayout.setVisibility(View.VISIBLE);
		} else {
			// 不需要更新
			moreCountLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * tabId must be an index string from initTabs. The selected tab gets customername_text_color
	 * and every other tab gets gray 0xFF929292.
	 */
	private void setTabSelected(String tabId) {
		if(!TextUtils.isEmpty(tabId)) {
			TabWidget tab_widget = tabHost.getTabWidget();
			for (int i = 0; i < tab_widget.getChildCount(); i++) {
				View view = tab_widget.getChildAt(i);
				TextView title = (TextView) view.findViewById(R.id.tabmini_customername_text);
				if (i == Integer.parseInt(tabId)) {
					title.setTextColor(getResources().getColor(R.color.customername_text_color));
				} else {
					title.setTextColor(0xFF929292);
				}
			}
		}
	}
	
	// *****桌面角标*****
	@Override
	public void onUnreadCountChanged(final int count) {
		try {
			if(count>0) {
				ShortcutBadger.applyCount(getApplicationContext(), count);
			} else {
				ShortcutBadger.removeCount(getApplicationContext());
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(count > 0) {
						if(count > 99) {
							consultationCountText.setText("99+");
						} else {
							consultationCountText.setText(""+count);
						}
						consultationCountLayout.setVisibility(View.VISIBLE);
					} else {
						consultationCountLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUiNotice(boolean isAutoClean, String username, String message) {
		// A chat opened from the list (isAutoClean, with the visitor's id): his unread messages are
		// read, so the badges count the others, and with none left the notice goes.
		if (isAutoClean) {
			for (UserInfo user : new ArrayList<UserInfo>(MessageHandler.getInstance().recentUserList)) {
				if (username != null && username.equals(user.getUserId())) {
					GlobalParams.unreadCount = Math.max(0, GlobalParams.unreadCount - ((UserProfile) user).getUnreadCount());
					// and his stored row, which a later login merges
					ContentValues values = new ContentValues();
					values.put("unreadcount", 0);
					GlobalParams.getInstance().recentContactDao.updateRecentContact(values, username);
				}
			}
			onUnreadCountChanged(GlobalParams.unreadCount);
			if (GlobalParams.unreadCount == 0) {
				cn.xiaoneng.xpush.notification.NotificationHelper.cancelNotification();
			}
		}
	}
	
	/**
	 * Type 0 starts a new TabHostActivity and type 1 opens LoginActivity and finishes this one.
	 * Returns false for any other type, or when starting fails.
	 */
	@Override
	public boolean onForceQuit(int type) {
		switch (type) {
		// 重新加载MainActivity
		case 0:
			try {
				Intent intent = new Intent(TabHostActivity.this, TabHostActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		// 重新加载LoginActivity
		case 1:
			try {
				Intent intent = new Intent(TabHostActivity.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (!TabHostActivity.this.isFinishing()) {
					TabHostActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
	private static ConfirmDialogListener loginListener = new ConfirmDialogListener() {
		@Override
		public void onCancel(String tips) {
			AppGlobals.showLoadingDialog(instance, "正在登录...");
		}
		
		@Override
		public void onConfirm(String tips) {
			AppGlobals.init(XNApplication.instance);
			Intent intent = new Intent(instance, LoginActivity.class);
			instance.startActivity(intent);
			GlobalParams.cachedUserIds.clear();
			NotificationHelper.getInstance(XNApplication.instance).cancelNotification();
			instance.finish();
		}
	};
}
