/*
 * Base screen for the chat UI. It takes over the chat library's event and transfer listeners on
 * create and on each resume. Most callbacks become an android Message with a numeric what code and
 * a Bundle, posted to ConsultationActivity.uiDispatcher. A notification sound is prepared once in
 * onCreate and played from onLastMsg. A system notification is shown when testMode is set or the
 * app is not in the foreground. onResume and onBackPressed set the same static SessionManager
 * flags to opposite values, and onResume also uses AppGlobals.screenOffTime to either cancel a
 * pending hide task or ask the connection manager to regain the user.
 */
package cn.xiaoneng.t2dui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.xiaoneng.R;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TextCountDownTimer;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.api.TransferListener;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import java.util.List;

/**
 * Activity 父类
 *
 */
public class BaseActivity extends FragmentActivity implements ChatEventListener, TransferListener{
	/**
	 * Set to this activity in onCreate. onFunctionClick uses it to build and start intents.
	 */
	protected Context context = null;
	/**
	 * Shared by onLastMsg, which calls start() on it, and onDestroy, which releases it when
	 * another listener has taken over.
	 */
	private MediaPlayer notificationPlayer=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		// Whichever BaseActivity registers last receives the callbacks below. onResume repeats
		// this so the screen in front takes them back from one created later.
		SdkProvider.getInstance().setEventListener(this);
		SdkProvider.getInstance().setTransferListener(this);

		// The notification sound comes from the app's own raw resource through an android.resource
		// URI. It is prepared once here so onLastMsg can call start() without
		// preparing again. If any step throws, the exception is only printed.
		Uri notification = Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.msgnotifyvoice);
		Logger.log("BaseActivity # notification music: " + notification);
		try {
			notificationPlayer = new MediaPlayer();
			notificationPlayer.setDataSource(getApplicationContext(),
					notification);
			notificationPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			notificationPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-registering on every resume returns the listeners to this screen after another
		// BaseActivity subclass has claimed them.
		SdkProvider.getInstance().setEventListener(this);

		SdkProvider.getInstance().setTransferListener(this);
		try {

			// These three static flags are the reverse of what onBackPressed sets. testMode
			// decides whether onLastMsg shows a notification and whether it plays the
			// sound.
			SessionManager.testMode = false;

			SessionManager.pushEnabled = true;
			SessionManager.loggingEnabled = false;

			// 控制再次进入逻辑
			long currentTime = System.currentTimeMillis();
			Logger.log("BaseActivity # onResume: " + currentTime
					+ "; isUseXPush: " + SessionManager.offlineMode);
			// This branch runs when the activity resumes within 10000 ms of
			// AppGlobals.screenOffTime, with exactly 10000 counting as within. The pending
			// hideRunnable is removed so it never runs, and then both globals are dropped. For
			// example, a pause at t and a resume at t+9000 cancels the runnable, while a resume at
			// t+12000 falls through to the offlineMode check.
			if ((currentTime - AppGlobals.screenOffTime) <= 10000) { // 10s
				Logger.log("BaseActivity # onResume # in if");
				if (AppGlobals.handler != null)
					AppGlobals.handler
							.removeCallbacks(AppGlobals.hideRunnable);

				AppGlobals.hideRunnable = null;
				AppGlobals.handler = null;
			} else if (SessionManager.offlineMode) {
				Logger.log("BaseActivity # onResume # in else if");

				MessageHandler.getInstance();
				T2DConnectionManager.getInstance().requestUserRegain();

				AppGlobals.hideRunnable = null;
				AppGlobals.handler = null;
			}

		} catch (Exception e) {
			// Any exception from the flag, log or regain steps is printed, and the resume still
			// completes.
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// After a back press, onLastMsg always shows a notification and never plays the sound.
		// This lasts until the next onResume sets the flags back.
		SessionManager.testMode = true;
		SessionManager.pushEnabled = false;
		SessionManager.loggingEnabled = true;

		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cleanup has an empty body, so this call adds nothing to the pause.
		cleanup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanup();
		// The player goes with the screen, unless the chat library still tells this screen the
		// messages whose sound it plays (it keeps the last screen that took its listener).
		if (ChatActionHandler.getInstance().eventListener != this) {
			notificationPlayer.release();
		}
	}

	private void cleanup(){
		
	}

	/**
	 * 接收方得到的消息数
	 */
	@Override
	public void onUnReadMsg(String settingid, String settingname,
			String guestInfo, String classname, int messagecount) {
		Logger.log("BaseActivity # onUnReadMsg # settingid: " + settingid
				+ "; settingname: " + settingname + "; messagecount: "
				+ messagecount);

		// what 102 carries the unread count for one guest under the keys guestuserid,
		// guestusername and msgcount.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putInt("msgcount", messagecount);
		msg.setData(bundle);
		msg.what = 102;
		ConsultationActivity.uiDispatcher.sendMessage(msg);

	}

	@Override
	public void onInvitationResponse(String settingid, String settingname, int status,
			String srcName, int type) {
		try {
			Logger.log("BaseActivity # onInvitationResponse # setttingid: "
					+ settingid + "; settingname: " + settingname
					+ "; action: " + status + "; srcName: " + srcName
					+ "; type: " + type);

			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("guestuserid", settingid);
			bundle.putString("guestusername", settingname);
			bundle.putInt("action", status);

			Resources resources = getResources();
			// Only status 0 adds a "tip" string. Type 0 picks the transfer label and type 1 the
			// invite label, and that label is formatted together with srcName. For example, status
			// 0 and type 1 give the cancel text built from srcName and the invite label. Any other
			// status sends just the id, name and action under what 111.
			if (status == 0) {
				String tip = null;

				if (type == 0) {
					tip = resources.getString(R.string.xncustomerui_transfer);
				}

				if (type == 1) {
					tip = resources.getString(R.string.xncustomerui_invite);
				}

				String strInfo = String.format(resources
						.getString(R.string.xncustomerui_invitation_response_cancel),
						srcName, tip);
				bundle.putString("tip", strInfo);
			}

			msg.setData(bundle);
			msg.what = 111;
			ConsultationActivity.uiDispatcher.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onGuestInfoChangedFromTChat(String settingid, String guestName,
			int problemTypeId, int isReported) {
		try {
			Logger.log("BaseActivity # onGuestInfoChangedFromTChat # settingID: "
					+ settingid
					+ "; setttingName: "
					+ guestName
					+ "; status: "
					+ problemTypeId + "; isReported: " + isReported);

			// what 113 puts the problem type id under the key "status" and the reported flag under
			// "reported".
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("guestuserid", settingid);
			bundle.putString("guestusername", guestName);
			bundle.putInt("status", problemTypeId);
			bundle.putInt("reported", isReported);
			msg.setData(bundle);
			msg.what = 113;
			ConsultationActivity.uiDispatcher.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onTransferActionResult(int opration, String settingid,
			String guestname, int fromwhere, int action, String srcId,
			String srcName, TextCountDownTimer tcdowntimer) {
		Logger.log("BaseActivity # onTransferActionResult # from: " + opration
				+ "; setttingid: " + settingid + "; settingname: " + guestname
				+ "; type: " + fromwhere + "; action: " + action
				+ "; srcName: " + srcName + "; countDownTime: " + tcdowntimer);

		// what 114. The timer goes in with putSerializable, so the receiver must read
		// "countdowntime" with getSerializable and cast it back.
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putInt("from", opration);
		data.putString("guestuserid", settingid);
		data.putString("guestusername", guestname);
		data.putInt("type", fromwhere);
		data.putInt("action", action);
		data.putString("srcid", srcId);
		data.putString("srcname", srcName);
		data.putSerializable("countdowntime", tcdowntimer);

		msg.setData(data);
		msg.what = 114;
		ConsultationActivity.uiDispatcher.sendMessage(msg);
	}

	@Override
	public void onDeviceType(String settingid, String settingname,
			String channelTitle, int deviceType) {
		Logger.log("BaseActivity # onDeviceType # settingid: " + settingid
				+ "; settingname: " + settingname + "; source: " + channelTitle
				+ "; deviceType: " + deviceType);

		// what 106 carries the channel title as "source" and the device type as "devicetype".
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putString("guestuserid", settingid);
		data.putString("guestusername", settingname);
		data.putString("source", channelTitle);
		data.putInt("devicetype", deviceType);
		msg.setData(data);
		msg.what = 106;
		ConsultationActivity.uiDispatcher.sendMessage(msg);

	}

	public boolean isAppInForeground() {
		// Returns true only if a running process has foreground importance and the same process
		// name as this app. A null ActivityManager or a null process list counts as not in the
		// foreground.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager == null) {
			return false;
		}

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(getApplicationInfo().processName)) {
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void onLastMsg(boolean isQuiet, String settingid, String settingname, String username,
			String msg, long lastestMsgTime) {
		Logger.log("BaseActivity # onLastMsg # settingid: " + settingid
				+ "; setingname: " + settingname + "; lastmsgcontent: " + msg
				+ "; username: " + username + "; msgtime: " + lastestMsgTime);

		// For example, with testMode false and the app in front, no notification is shown. Once
		// the app is in the background, a notification is shown whatever testMode is.
		if (SessionManager.testMode || !isAppInForeground()) {
			NotificationHelper.showNotification(getApplicationContext(), 0,
					msg, settingid, settingname, username, "");
		}

		// The sound needs both a non-quiet message and testMode false. A quiet message still
		// triggers the notification check above and the what 101 message below.
		if (!isQuiet && !SessionManager.testMode) {
			notificationPlayer.start();
		}

		// Every callback is forwarded as a Message to ConsultationActivity.uiDispatcher. The
		// what codes (101, 102, 106, 107, 111, 113, 114) and the Bundle keys must match what that
		// handler reads, so a change here needs the same change on the receiving side.
		Message mesage = Message.obtain();
		Bundle b = new Bundle();
		b.putString("guestuserid", settingid);
		b.putString("latestmessage", msg);
		b.putLong("msgtime", lastestMsgTime);
		mesage.setData(b);
		mesage.what = 101;
		ConsultationActivity.uiDispatcher.sendMessage(mesage);
	}

	@Override
	public void onGuestMessage(int fromid, int method, String setttinID, String settingName,
			String guestInfo, String accountName, String timecount, String isQuiet) {
	}

	@Override
	public void onSettingNameChanged(String settingid, String answer) {
	}

	@Override
	public void onStatusChanged(int status) {

	}

	/**
	 * The number of connected consultations, which the logout confirm names.
	 */
	@Override
	public void onSendCount(int sendCount) {
		// Kept in a static field in GlobalParams, so screens that never receive this callback can
		// read it.
		GlobalParams.sendCount = sendCount;
	}

	@Override
	public void onRefuseVisitor(String userid, int status) {
		Logger.log("BaseActivity # onRefuseVisitor # visitorid: " + userid
				+ "; action: " + status);
		// The server request is sent before the UI update. onFunctionClick calls this with status
		// 1 for blacklisting.
		T2DConnectionManager.getInstance().requestUserManager(status, userid);

		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("guestuserid", userid);
		b.putInt("action", status);
		msg.setData(b);
		// what 107 tells the consultation screen which visitor was acted on and with what status.
		msg.what = 107;
		ConsultationActivity.uiDispatcher.sendMessage(msg);
	}

	/**
	 * 功能入口回调
	 */
	@Override
	public void onFunctionClick(String mode, String desc) {
		try {
			// desc is compared with these resource strings by exact equality, in order. A label
			// that matches none of them does nothing.
			String originSum = getApplicationContext().getResources()
					.getString(R.string.xnchatui_function_name_consultation_sum);
			String originPhrase = getApplicationContext().getResources()
					.getString(R.string.xnchatui_function_name_phrase);
			String originTransfer = getApplicationContext().getResources()
					.getString(R.string.xnchatui_function_name_transfer);

			if (desc.equals(originSum)) {
				Intent intent = new Intent(context,
						ConsultationSumActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is added to each intent started from here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			else if (desc.equals(originPhrase)) {
				Intent intent = new Intent(context, PhraseBookActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			else if (desc.equals(originTransfer)) {
				Intent intent = new Intent(context, TransferListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			else if (desc.equals(getString(R.string.xnchatui_function_name_invite_evaluation))) {
				// Sends request code 51 for the session id that ChatManager reports as current.
				MessageSender.getInstance().sendRequest(ChatManager.getInstance().getCurrentSessionId(), 51);
			}

			else if (desc.equals(getString(R.string.xnchatui_function_name_blacklist))) {
				// Blacklisting passes mode as the visitor id with status 1, so it both sends the
				// server request and posts what 107.
				onRefuseVisitor(mode, 1);
			}

		} catch (Exception e) {
			// A null desc throws on equals and ends up here, so the click is ignored.
			e.printStackTrace();
		}

	}
}
