/*
 * Holds process-wide static state for the customer-service UI, together with static helpers that
 * act on it. Two teardown routines shut down the SDK, connection and message-handler singletons
 * and drop the cached recent-user lists. A loader copies the bundled t2dconfig XML into
 * GlobalParams, and a reader rebuilds the saved login user from shared preferences. loadT2DConfig
 * should run before loadCurrentLoginUser, because the reader copies GlobalParams.encryption and
 * chooses the password signing from it. The loading-dialog helpers share the single static
 * loadingDialog, and changeCustomerStatus updates a status button and saves the new status on
 * GlobalParams.loginUser.
 */
package cn.xiaoneng.t2dui.format;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.mqtt.MQTTConnectionManager;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.XmlUtils;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.activity.ScreenNotificationActivity;
import cn.xiaoneng.t2dui.base.ConsultationFragment;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.tchatui.util.ActivityLog;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.xpush.XPushManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobals {
	public static int printNicknameLength = 100;
	public static String shortDots = "..";
	public static String longDots = "...";
	/**
	 * Status codes run from 1 to 7; changeCustomerStatus reacts only to 1, 3 and 4, which match
	 * statusOnline, statusBusy and statusOffline.
	 */
	public static int statusOnline = 1;			//客服在线状态
	public static int statusWaiting = 2;			//客服在线状态
	public static int statusBusy = 3;				//客服在线状态
	public static int statusOffline = 4;			//客服在线状态
	public static int statusLeave = 5;			//客服在线状态
	public static int statusInvisible = 6;		//客服在线状态
	public static int statusTransfer = 7;			//客服在线状态
	
	public static int retryCount = 0;
	public static int lastState = 0;
	public static int errorCount = 0;
	public static int reconnectCount = 0;
	public static String lastMessage = "";
	public static int unreadCount = 0;
	public static int pendingId = -1;
	public static int transferId = -1;
	public static int queueId = -1;
	public static int pollCount = 0;
	public static int lastNotifyId = -1;
	public static int notifyCount = 0;
	public static boolean debugEnabled = false;
	
	public static int messageType = 1;
	public static int chatIndex = -1;
	public static int tabIndex = -1;
	public static int pageIndex = -1;
	public static int listPosition = 0;
	
	public static boolean isForeground = false;
	public static int networkType = 0;
	public static boolean isLoading = false;
	public static int sortOrder = 1;
	public static int selectedId = -1;
	public static int visitorId = -1;
	public static int groupId = -1;
	public static int queuePosition = -1;
	public static int waitCount = 0;
	public static int sessionCount = 0;
	public static boolean isRefreshing = false;
	public static boolean autoReconnect = true;
	public static boolean isTestMode = false;
	public static boolean soundEnabled = true;
	public static int errorCode = 0;
	public static boolean isConnected = false;
	public static boolean isLoggedIn = false;
	public static boolean isRunning = false;
	
	public static String mqttServerUrl = "tcp://203.0.113.10:1883";		//设置MQQT服务器地址
	public static String mqttServerUrlBackup = "tcp://203.0.113.10:1883";	//设置MQQT服务器备用地址
	
	public static String sdkVersion = "3.2.1407010001";
	/**
	 * Holds only the most recently created dialog, since showLoadingDialog overwrites it, so
	 * dismissLoadingDialog can reach that one alone.
	 */
	public static Dialog loadingDialog = null;
	//组件名称(包名+类名)
	public static String mainActivityClassName = BaseActivity.class.getName();
	public static String consultationActivityClassName = ConsultationActivity.class.getName();		//客服咨询界面
	public static String leaveMsgActivityClassName = LeaveMsgHandleActivity.class.getName();		//留言处理界面
	public static String screenNotificationActivityClassName = ScreenNotificationActivity.class.getName();	//屏幕通知

	public static long screenOffTime = 0;

	public static Handler handler = null;
	public static Runnable hideRunnable = null;

	public static void init(Context context){
	}

	/**
	 * 关闭应用程序的资源
	 */
	public static void closeAppResources(){
		// Full shutdown: push is switched off, the notification is cancelled and the push room is
		// left before the SDK, the T2D connection, the message handler and the MQTT instance are
		// torn down. All steps share one try, so an exception in any step skips the rest and is
		// only printed.
		try {
			Logger.debug("XNData # closeAppResource # in");
			SessionManager.pushEnabled = false;
			GlobalParams.offlineMode = false;
			cn.xiaoneng.xpush.notification.NotificationHelper.cancelNotification();
			XPushManager.roomDisconnect(ChatUtils.application);
			SdkProvider.getInstance().destroy();
			T2DConnectionManager.getInstance().destroy();
			MessageHandler.getInstance().release();
			MQTTConnectionManager.destroyInstance();
			// Each static holder is checked for null because either one may be unset; the list is
			// dropped by nulling its reference.
			if(ConsultationActivity.uiDispatcher != null) {
				ConsultationActivity.uiDispatcher.recentUserList = null;
			}
			if(ConsultationFragment.consultationHandler != null) {
				ConsultationFragment.consultationHandler.recentUserList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearAppResources(){
		// Lighter variant of closeAppResources: the T2D connection is closed rather than
		// destroyed, and push state, the notification, the push room and the MQTT instance are
		// left untouched.
		try {
			Logger.debug("XNData # clearAppResource # in");
			GlobalParams.offlineMode = false;
			SdkProvider.getInstance().destroy();
			T2DConnectionManager.getInstance().close();
			MessageHandler.getInstance().release();
			if(ConsultationActivity.uiDispatcher != null) {
				ConsultationActivity.uiDispatcher.recentUserList = null;
			}
			if(ConsultationFragment.consultationHandler != null) {
				ConsultationFragment.consultationHandler.recentUserList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载t2dconfig配置文件中的各种参数
	 * @param context
	 */
	public static void loadT2DConfig(Context context){
		try {
			InputStream rawInputStream = context.getResources().openRawResource(R.raw.t2dconfig);
			// XmlUtils parses the raw t2dconfig stream under the "config" tag into a string map
			// that the assignments below read by key.
			HashMap<String, String> map = (HashMap<String, String>) XmlUtils.parseXmlToMap(rawInputStream, "config");

			// Integer.valueOf throws if the encryption entry is missing or not numeric; the catch
			// then skips every assignment below, so GlobalParams keeps its earlier values.
			GlobalParams.encryption = Integer.valueOf(map.get("encryption"));	//密码签名方式
			GlobalParams.flashServerUrl = map.get("flashServerURL");
			GlobalParams.updateUrl = map.get("updateurl");						//检查更新地址
			GlobalParams.versionLabel = map.get("versionLable");					//版本名称
			GlobalParams.versionNumber = map.get("versionNumber");					//版本编号
			GlobalParams.imageUploadFileName = map.get("imageuploadfilename");				//上传图片到服务器的时候文件名称
			Logger.debug("XNData # getT2DConfig # ENCRYPTION: " + GlobalParams.encryption + "; FLASH_SERVER_URL: " + GlobalParams.flashServerUrl + "; UPDATE_URL: " + GlobalParams.updateUrl + "; IMAGE_UPLOAD_FILE_NAME: " + GlobalParams.imageUploadFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前登录的用户信息
	 * @return LoginUser
	 */
	public static LoginUser loadCurrentLoginUser(){
		LoginUser user = null;
		// The saved user is a JSON string under the key currentloginuser in the preferences file
		// named by GlobalParams.sharePreferenceName; when the key is absent the method returns
		// null.
		PrefsStore currentUserStore = new PrefsStore(ChatUtils.application, GlobalParams.sharePreferenceName);
		if(!currentUserStore.exists("currentloginuser")) {
			user = null;
		} else {
			String userText = currentUserStore.getString("currentloginuser");
			try {
				JSONObject jsonObj = new JSONObject(userText);
				// The stored object wraps the user under some key; only the first key's value is
				// read, and any further entries are ignored.
				Iterator each = jsonObj.keys();
				if(each.hasNext()) {
					user = new LoginUser();
					JSONObject child = (JSONObject) jsonObj.get((String) each.next());
					String siteId = child.getString("siteid");
					String pureUserId = child.getString("pureuserid");
					String pwd = child.getString("pwd");
					user.siteId = siteId;
					user.pureUserId = pureUserId;
					// The composite id joins the site id, the fixed infix and the pure user id;
					// for example, siteid "s1" and pureuserid "u1" give "s1_ISME9754_T2D_u1".
					user.userId = siteId + "_ISME9754_T2D_" + pureUserId;
					user.password = pwd;
					user.remember = child.getInt("isremember");
					user.userIcon = child.getString("usericon");
					// loginTime is the time of this read, not a stored value. encryption comes
					// from GlobalParams, so the signing mode follows whatever loadT2DConfig last
					// set.
					user.loginTime = String.valueOf(System.currentTimeMillis());
					user.encryption = GlobalParams.encryption;

					// Mode 0 signs userId + pwd + machineId as MD5 hex. Mode 1 leaves signedPassword
					// untouched.
					if (GlobalParams.encryption == 0) {
						// machineId is not assigned in this method, so the hash uses whatever
						// value the new LoginUser already holds.
						String password = user.userId + pwd + user.machineId;
						user.signedPassword = Md5Helper.md5Hex(password);
					} else if (GlobalParams.encryption == 1) {

					}
					String serverJson = child.optString("server");
					// optString gives no text for an absent key, so a missing or blank server
					// entry leaves every server address on the user at its default.
					if(serverJson != null && serverJson.trim().length() > 0) {
						JSONObject serverObj = new JSONObject(serverJson);
						user.serverAddress = serverObj.optString("t2dserver");
						user.tchatServer = serverObj.optString("tchatserver");
						user.crmServer = serverObj.optString("crmserver");
						user.manageServer = serverObj.optString("managerserver");
						user.fileServer = serverObj.optString("fileserver");
						user.trailServer = serverObj.optString("trailserver");
						user.t2dStatus = serverObj.optString("t2dstatus");
						user.xpushImServer = serverObj.optString("xpushimserver");
						user.xpushThirdPushServer = serverObj.optString("xpushthirdpushserver");
						// The trailserver value is also cached globally in
						// ChatUtils.trailServer.
						ChatUtils.trailServer = serverObj.optString("trailserver");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure, such as a missing required field or a first value that is not
				// an object, discards the partly filled user and returns null.
				user = null;
			}
		}
		
		return user;
	}
	
	/**
	 * 判断设备是否锁屏
	 * @param context
	 * @return true-未锁屏; false-锁屏
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		boolean isScreenOn;
		PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
		// isInteractive exists from API 20 on; older devices fall back to the deprecated
		// isScreenOn.
		if (Build.VERSION.SDK_INT < 20) {
			isScreenOn = powerManager.isScreenOn();
		} else {
			isScreenOn = powerManager.isInteractive();
		}
		
		ActivityLog.log("XNData # isScreenOn # isScreenOn: " + isScreenOn);
		
		return isScreenOn;
	}
	
	/**
	 * Show Loading Dialog
	 * @param context
	 * @param tip
	 */
	public static void showLoadingDialog(Context context, String tip){
		// The new dialog replaces the static reference without dismissing an earlier one, so a
		// dialog still showing from a previous call loses its reference and can no longer be
		// dismissed here.
		loadingDialog = createLoadingDialog(context, tip);
		loadingDialog.show();
	}
	
	/**
	 * Dismiss Loading Dialog
	 */
	public static void dismissLoadingDialog(){
		// Does nothing when no dialog exists or when it is already hidden; the reference is kept
		// after dismissing.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Create Loading Dialog
	 * @param context
	 * @param tip
	 * @return 加载对话框
	 */
	private static Dialog createLoadingDialog(Context context, String tip){
		View v = LayoutInflater.from(context).inflate(R.layout.activity_my_pg_bar, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.pb_login);
		ImageView spaceshipIm = (ImageView) v.findViewById(R.id.img);
		TextView tipTextv = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipIm.startAnimation(hyperspaceJumpAnimation);
		tipTextv.setText(tip);
		Dialog loadingDialog = new Dialog(context, R.style.activity_my_pg_bar);
		// Not cancelable, so the back key does not close it; only dismissLoadingDialog does.
		loadingDialog.setCancelable(false);
		// Only the pb_login layout from the inflated view becomes the dialog content, stretched to
		// fill the dialog in both directions.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}
	/**
	 * 更改客服状态按钮的背景与文字, 并保存状态
	 * @param buttonStatus 显示客服状态的按钮
	 * @param status 被修改状态
	 */
	public static void changeCustomerStatus(Button buttonStatus, int status) {
		Logger.debug("XNData # changeCustomerStatus # imgView: " + buttonStatus + "; status: " + status);
		if(buttonStatus != null) {
			try {
				// Only 1 (online), 3 (busy) and 4 (offline) change the button; any other status
				// returns at once, so nothing is saved.
				switch (status) {
				case 1: //在线状态
					buttonStatus.setBackgroundResource(R.drawable.online);
					buttonStatus.setText(ChatUtils.application.getResources().getString(R.string.xncustomerui_customer_online));
					break;
				case 3://忙碌状态
					buttonStatus.setBackgroundResource(R.drawable.busy);
					buttonStatus.setText(ChatUtils.application.getResources().getString(R.string.xncustomerui_customer_busy));
					break;
				case 4://离开状态
					// Going offline also destroys the SDK instance before the button is updated.
					SdkProvider.getInstance().destroy();
					buttonStatus.setBackgroundResource(R.drawable.leave);
					buttonStatus.setText(ChatUtils.application.getResources().getString(R.string.xncustomerui_customer_offline));
					break;
				default:
					return;
				}
				JSONObject jsonRow = new JSONObject();
				try {
					jsonRow.put("status", status);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The status is stored on the global login user, and the whole user is written
				// back to preferences. If GlobalParams.loginUser is null, the exception is caught
				// and nothing is saved.
				GlobalParams.loginUser.status = status;
				SharePreferenceOperator.updateLoginUser(ChatUtils.application, GlobalParams.sharePreferenceName, GlobalParams.loginUser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
