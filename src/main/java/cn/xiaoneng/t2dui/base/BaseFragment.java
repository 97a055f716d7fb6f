/*
 * A support-library fragment that holds the chat SDK's event and transfer listener slots while it
 * lives and plays a bundled notification sound. It forwards most callbacks to
 * ConsultationFragment's static handler as a Message: the what code names the event, and a Bundle
 * carries the fields. onDestroy clears a listener slot only when this instance still holds it.
 * onResume reads AppGlobals.screenOffTime to choose a path. A quick return cancels the pending
 * hide runnable. Otherwise, in offline mode, it asks the connection manager to regain the user.
 * Callbacks that do not relay update GlobalParams, open an activity, or do nothing.
 */
package cn.xiaoneng.t2dui.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import cn.xiaoneng.R;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.activity.ConsultationSumActivity;
import cn.xiaoneng.t2dui.activity.PhraseBookActivity;
import cn.xiaoneng.t2dui.activity.TransferListActivity;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.api.TransferListener;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TextCountDownTimer;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import java.util.List;

/**
 * Registers itself as the SDK's chat and transfer listener until it is destroyed, then relays each
 * callback to ConsultationFragment.consultationHandler as a Message with a Bundle.
 */
public class BaseFragment extends Fragment implements ChatEventListener, TransferListener {

	/**
	 * Prepared once in onCreate from the raw msgnotifyvoice resource, started by onLastMsg unless
	 * the message is muted, and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Application context, not the host activity, so activities started from it need
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	protected Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs ChatUtils.application to be set before this fragment is created.
		context = ChatUtils.application.getApplicationContext();

		SdkProvider.getInstance().setEventListener(this);
		SdkProvider.getInstance().setTransferListener(this);

		/*** 播放器 ***/
		Uri notification = Uri
				.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.msgnotifyvoice);
		Logger.debug("BaseFragment # notification music: " + notification);
		// Any failure while building or preparing the player is only printed, and creation
		// continues. prepare() is synchronous, so a successful player is ready before the first
		// onLastMsg.
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(getActivity().getApplicationContext(), notification);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is repeated here as well as in onCreate(), so the listener is set again each time
		// this method runs.
		SdkProvider.getInstance().setEventListener(this);
		SdkProvider.getInstance().setTransferListener(this);
		try {
			// These flags are reset on every resume. Because testMode is false afterwards,
			// onLastMsg shows a notification only when the app is not in the foreground.
			SessionManager.testMode = false;
			SessionManager.pushEnabled = true;
			SessionManager.loggingEnabled = false;

			long time = System.currentTimeMillis();
			Logger.debug("BaseActivity # onResume: " + time + "; isUseXPush: " + SessionManager.offlineMode);

			// 还原标志
			if (time - AppGlobals.screenOffTime <= 10 * 1000) {
				Logger.debug("BaseActivity # onResume # in if");
				if (AppGlobals.handler != null) {
					// The runnable must be removed from the handler before both references are
					// dropped, or it would still run later.
					AppGlobals.handler.removeCallbacks(AppGlobals.hideRunnable);
				}
				AppGlobals.hideRunnable = null;
				AppGlobals.handler = null;
			} else {
				// 是否开XPush
				if (SessionManager.offlineMode) {
					Logger.debug("BaseActivity # onResume # in else if");
					MessageHandler.getInstance();
					T2DConnectionManager.getInstance().requestUserRegain();
					AppGlobals.hideRunnable = null;
					AppGlobals.handler = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		onLifecycleChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		onLifecycleChanged();
		// A fragment that is gone (with its host) is the chat library's listener no more; a later
		// screen that took the listeners keeps them. The player goes with the fragment.
		if (ChatActionHandler.getInstance().eventListener == this) {
			SdkProvider.getInstance().setEventListener(null);
		}
		if (ChatActionHandler.getInstance().transferListener == this) {
			SdkProvider.getInstance().setTransferListener(null);
		}
		mediaPlayer.release();
	}

	private void onLifecycleChanged() {
	}

	@Override
	public void onUnReadMsg(String settingid, String settingname, String guestusersourcetitle, String latestmessage, int messagecount) {
		Logger.debug("BaseFragment # onUnReadMsg # settingid: " + settingid + "; settingname: " + settingname
				+ "; messagecount: " + messagecount);

		// Every relay builds a pooled Message and a fresh Bundle. guestuserid and guestusername
		// are the key names the handler reads across message types.
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putInt("msgcount", messagecount);
		message.setData(bundle);
		message.what = 102;
		ConsultationFragment.consultationHandler.sendMessage(message);
	}

	@Override
	public void onInvitationResponse(String settingid, String settingname, int uid, String uname, int type) {
		try{
			Logger.debug("BaseFragment # onInvitationResponse # setttingid: " + settingid + "; settingname: "
					+ settingname + "; action: " + uid + "; srcName: " + uname + "; type: " + type);
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("guestuserid", settingid);
			bundle.putString("guestusername", settingname);
			bundle.putInt("action", uid);
			// getResources() throws IllegalStateException when the fragment is not attached. The
			// catch below absorbs it, and nothing is sent.
			Resources resources = getResources();
			// Only uid 0 adds a tip. A type other than 0 or 1 leaves tip null, and String.format
			// writes it as "null".
			if (uid == 0) {
				String tip = null;
				if (type == 0) {
					tip = resources.getString(R.string.xncustomerui_transfer);
				}
				if (type == 1) {
					tip = resources.getString(R.string.xncustomerui_invite);
				}
				bundle.putString("tip",
						String.format(resources.getString(R.string.xncustomerui_invitation_response_cancel), uname,
								tip));
			}
			message.setData(bundle);
			message.what = 111;
			ConsultationFragment.consultationHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSendCount(int sendcount) {
		// Kept in a global field for other code to read, with no message to the handler.
		GlobalParams.sendCount = sendcount;
	}

	@Override
	public void onTransferActionResult(int action, String settingid, String settingname, int type, int uid,
			String identify_id, String identify_name, TextCountDownTimer timer) {
		Logger.debug("BaseFragment # onTransferActionResult # from: " + action + "; setttingid: " + settingid
				+ "; settingname: " + settingname + "; type: " + type + "; action: " + uid + "; srcName: "
				+ identify_name + "; countDownTime: " + timer);
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("from", action);
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putInt("type", type);
		bundle.putInt("action", uid);
		bundle.putString("srcid", identify_id);
		bundle.putString("srcname", identify_name);
		// putSerializable only compiles because TextCountDownTimer is Serializable. The handler
		// receives the timer object itself inside the Bundle.
		bundle.putSerializable("countdowntime", timer);
		message.setData(bundle);
		message.what = 114;
		ConsultationFragment.consultationHandler.sendMessage(message);
	}

	@Override
	public void onDeviceType(String settingid, String settingname, String source, int devicetype) {
		Logger.debug("BaseFragment # onDeviceType # settingid: " + settingid + "; settingname: " + settingname
				+ "; source: " + source + "; deviceType: " + devicetype);
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putString("source", source);
		bundle.putInt("devicetype", devicetype);
		message.setData(bundle);
		message.what = 106;
		ConsultationFragment.consultationHandler.sendMessage(message);
	}

	@Override
	public void onStatusChanged(int status) {
	}

	/**
	 * Returns true only when a running process marked IMPORTANCE_FOREGROUND has this app's process
	 * name. A null ActivityManager or a null process list gives false. Requires an attached
	 * fragment, since getActivity() is dereferenced.
	 */
	public boolean isAppOnForeground() {
		ActivityManager am = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& (appProcess.processName.equals(getActivity().getApplicationInfo().processName))){
					return true;
				}

			}
		}
		return false;
	}

	@Override
	public void onLastMsg(boolean isMute, String settingid, String settingname, String guestusername,
			String lastmsgcontent, long msgtime) {
		Logger.debug("BaseFragment # onLastMsg # settingid: " + settingid + "; setingname: " + settingname + "; lastmsgcontent: "
				+ lastmsgcontent + "; username: " + guestusername + "; msgtime: " + msgtime);
		// 测试模式或应用不在前台时弹出通知
		if (SessionManager.testMode) {
			NotificationHelper.showNotification(getActivity(), 0,
					lastmsgcontent, settingid, settingname, guestusername, "");
		}else{
			if(!isAppOnForeground()){
				NotificationHelper.showNotification(
						getActivity(),
						0,
						lastmsgcontent, settingid, settingname, guestusername, "");
			}
		}
		// The sound depends only on isMute, not on whether the app is in the foreground. The
		// handler is told (what 101) after the notification and sound.
		if (!isMute) {
			mediaPlayer.start();
		}
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", settingid);
		bundle.putString("latestmessage", lastmsgcontent);
		bundle.putLong("msgtime", msgtime);
		message.setData(bundle);
		message.what = 101;
		ConsultationFragment.consultationHandler.sendMessage(message);
	}

	@Override
	public void onSettingNameChanged(String settingid, String name) {
	}

	@Override
	public void onGuestMessage(int from, int type, String settingid, String settingname, String guestuserid,
			String guestusername, String lname, String content) {
	}

	@Override
	public void onFunctionClick(String settingid, String functionname) {
		try {
			String resName_ConsultationSum = getActivity().getApplicationContext()
					.getResources().getString(R.string.xnchatui_function_name_consultation_sum);
			String resName_Phrase = getActivity().getApplicationContext().getResources()
					.getString(R.string.xnchatui_function_name_phrase);

			String resName_Transfer = getActivity().getApplicationContext().getResources()
					.getString(R.string.xnchatui_function_name_transfer);

			// Matching is against the current locale's display strings, so functionname must equal
			// the translated label. A name matching none of the three opens nothing, and a null
			// name throws inside the try and is only printed.
			if (functionname.equals(resName_ConsultationSum)) {
				Intent intent = new Intent(context, ConsultationSumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			} else if (functionname.equals(resName_Phrase)) {
				Intent intent = new Intent(context, PhraseBookActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			} else if (functionname.equals(resName_Transfer)) {
				Intent intent = new Intent(context, TransferListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefuseVisitor(String visitorid, int uid) {
		Logger.debug("BaseFragment # onRefuseVisitor # visitorid: "+visitorid+"; action: "+uid);
		// The refusal request goes to the connection manager first, and only then is the UI told
		// through what 107.
		T2DConnectionManager.getInstance().requestUserManager(uid, visitorid);

		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", visitorid);
		bundle.putInt("action", uid);
		message.setData(bundle);
		message.what = 107;
		ConsultationFragment.consultationHandler.sendMessage(message);
	}
	
	@Override
	public void onGuestInfoChangedFromTChat(String settingid, String settingname, int isOnLine, int clickInvite) {
		try{
			Logger.debug("BaseFragment # onGuestInfoChangedFromTChat # settingID: "+settingid+"; setttingName: "+settingname+
					"; status: "+isOnLine+"; isReported: "+clickInvite);
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("guestuserid", settingid);
			bundle.putString("guestusername", settingname);
			bundle.putInt("status", isOnLine);
			bundle.putInt("reported", clickInvite);
			msg.setData(bundle);
			msg.what = 113;
			ConsultationFragment.consultationHandler.sendMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
