/*
 * Loads a user's leave messages from the management server, sorts them into all, unhandled and
 * handled lists, and hands each list and its size to registered listeners. It also opens a detail
 * screen for one message and uploads a handling result for it. All state is static, so the
 * listeners and the three lists are shared by every caller. A refresh first builds the list URL.
 * If the server address is not yet known, infoHandler fetches the server info, stores it and then
 * issues the list request, whose reply reaches listHandler. An upload reply with code 10 or 50
 * triggers a refresh.
 */
package cn.xiaoneng.leavemsg.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.NetworkManager;
import cn.xiaoneng.util.TrackingCallback;
import cn.xiaoneng.leavemsg.LeaveMsg;
import cn.xiaoneng.leavemsg.activity.LeaveMsgOverActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgWaitActivity;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaveMsgManager {
	private static CountListener countListener = null;
	private static ListListener allListener;
	private static ListListener unreadListener;
	private static ListListener readListener;
	
	/**
	 * These three lists are reused across refreshes: each reply clears and refills them in place,
	 * so listeners holding a reference see the new contents.
	 */
	private static List<LeaveMsg> allMessages;
	private static List<LeaveMsg> unreadMessages;
	private static List<LeaveMsg> readMessages;
	
	static {
		allMessages = new ArrayList<LeaveMsg>();
		unreadMessages = new ArrayList<LeaveMsg>();
		readMessages = new ArrayList<LeaveMsg>();
	}
	
	/**
	 * Bound to the Looper of the thread that initialises the class. Message code 10 carries the
	 * list response text, and other codes are ignored.
	 */
	private static Handler listHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Logger.log("留言信息", "msg.obj=" + msg.obj);
			switch (msg.what) {
			case 10:
				if (msg.obj != null && msg.obj.toString() != null) {
					// Clearing all three lists before parsing means a failed parse leaves them
					// empty rather than holding the previous results.
					allMessages.clear();
					unreadMessages.clear();
					readMessages.clear();
					LeaveMsgParser.parse(msg.obj.toString(), allMessages, unreadMessages, readMessages);
					int allCount = allMessages.size();
					// A count is reported only when the list listener for the same category is
					// set. For example, with no unreadListener, onCount(1, ...) is never sent even
					// if countListener exists. List codes 1/2/3 map to count codes 0/1/2.
					if (allListener != null) {
						allListener.onListLoaded(1, allMessages);
						if (countListener != null)
							countListener.onCount(0, allCount);
					}
					
					int unreadCount = unreadMessages.size();
					if (unreadListener != null) {
						unreadListener.onListLoaded(2, unreadMessages);
						if (countListener != null)
							countListener.onCount(1, unreadCount);
					}
					
					int readCount = readMessages.size();
					if (readListener != null) {
						readListener.onListLoaded(3, readMessages);
						if (countListener != null)
							countListener.onCount(2, readCount);
					}
				}
				break;
			}
		}
	};
	
	private static Handler infoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				// A missing or blank reply ends the chain here, so no list request is made.
				String str = msg.obj == null ? null : msg.obj.toString();
				if (str == null || str.trim().length()==0) return;
				// Saving manageServer into serverUrl lets the next getLeaveMsgInfoURL build the
				// list URL directly instead of fetching server info again.
				SessionManager.getInstance().serverInfo = SessionManager.getInstance().saveServers(GlobalParams.ConfigConstants.siteId, str);
				GlobalParams.serverUrl = SessionManager.getInstance().serverInfo.manageServer;
				String leaveMsgInfoURL = getLeaveMsgInfoURL();
				if (leaveMsgInfoURL != null) {
					// Only the token value is masked in the logged URL.
					Logger.log("留言信息", "leaveMsgInfoURL="+leaveMsgInfoURL.replaceAll("token=[^&]*", "token=***"));
					NetworkManager.getInstance().request(new TrackingCallback(listHandler), leaveMsgInfoURL, listHandler);
				}
				break;
			}
		}
	};
	
	public static void setCountListener(CountListener countListener) {
		LeaveMsgManager.countListener = countListener;
	}
	
	public static void setListListeners(ListListener allListener, ListListener unreadListener, ListListener readListener) {
		// A null argument keeps the previously registered listener, so a caller can replace one
		// category without touching the others, but cannot unregister one this way.
		if (allListener != null) LeaveMsgManager.allListener = allListener;
		if (unreadListener != null) LeaveMsgManager.unreadListener = unreadListener;
		if (readListener != null) LeaveMsgManager.readListener = readListener;
	}
	
	public static void openDetail(Context context, LeaveMsg leaveMsg) {
		if (leaveMsg != null) {
			// A deal value of "0" opens the waiting screen and any other value opens the finished
			// screen. Both screens receive the message under the extra key leavemsginfo.
			if (leaveMsg.getDeal().equals("0")) {
				Intent intent = new Intent(context, LeaveMsgWaitActivity.class);
				intent.putExtra("leavemsginfo", leaveMsg);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, LeaveMsgOverActivity.class);
				intent.putExtra("leavemsginfo", leaveMsg);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Works asynchronously: results arrive later through listHandler and the registered listeners.
	 * When getLeaveMsgInfoURL returns null, it may already have started a server-info fetch that
	 * issues this same request later.
	 */
	public static void refreshLeaveMsgs(Context context) {
		String leaveMsgInfoURL = getLeaveMsgInfoURL();
		if (leaveMsgInfoURL != null) {
			Logger.log("留言信息", "leaveMsgInfoURL="+leaveMsgInfoURL.replaceAll("token=[^&]*", "token=***"));
			NetworkManager.getInstance().request(new TrackingCallback(listHandler), leaveMsgInfoURL, listHandler);
		}
	}
	
	/**
	 * Returns null while serverUrl is unknown. In that case it starts the server-info request only
	 * when updateNetType returns a nonzero value. Otherwise it returns the list URL.
	 */
	private static String getLeaveMsgInfoURL() {
		String leaveMsgInfoURL = null;
		Log.i("managerservertest", "UpdateLeaveMsgInfo # getLeaveMsgInfoURL # manager server: " + GlobalParams.serverUrl);
		if (GlobalParams.serverUrl == null) {
			// Server address unknown yet: fetch it first, the list is requested once it arrives
			if (SessionManager.getInstance().updateNetType() != 0) {
				NetworkManager.getInstance().request(new TrackingCallback(infoHandler), SessionManager.getInstance().getFlashServerUrl(GlobalParams.ConfigConstants.siteId), infoHandler);
			}
		} else {
			// Asks for page 1 with up to 100 messages. A fresh timestamp makes each URL differ.
			leaveMsgInfoURL = GlobalParams.serverUrl + "api.php?m=API&a=getLeaveMessage" 
					+ "&timeStamp=" + System.currentTimeMillis() + "&siteid=" + GlobalParams.ConfigConstants.siteId 
					+ "&userid=" + GlobalParams.ConfigConstants.userId + "&token=" + GlobalParams.ConfigConstants.token 
					+ "&type=2&page=1&count=100";
		}
		return leaveMsgInfoURL;
	}
	
	/**
	 * type picks the sub_type in buildHandleResultURL: 0 sends a note, 1 an email and 2 rests.
	 */
	public static void sendHandleResult(final Context context, LeaveMsg leaveMsg, int type) {
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Logger.log("上传处理", "msg.obj="+msg.obj);
				switch (msg.what) {
				case 10:
					// The refresh runs before the reply is examined, so the lists reload whether
					// or not the upload succeeded.
					refreshLeaveMsgs(context);
					if (msg.obj != null && msg.obj.toString() != null) {
						try {
							String responseStr = msg.obj.toString();
							JSONObject jsonObject = new JSONObject(responseStr);
							// A missing returndata counts as 1, so only an explicit 0 shows the
							// failure toast. Parse errors are printed and otherwise ignored.
							int result = jsonObject.has("returndata") ? jsonObject.optInt("returndata", 1) : 1;
							
							if (result == 0) {
								Toast.makeText(context, context.getResources().getString(R.string.xncustomerui_reply_leavemsg_failed), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 50:
					refreshLeaveMsgs(context);
					break;
				}
			};
		};
		String leaveMsgInfoURL = buildHandleResultURL(leaveMsg, type);
		// String.valueOf makes a null URL log as "null" instead of throwing from replaceAll.
		Logger.log("上传处理", "leaveMsgInfoURL="+String.valueOf(leaveMsgInfoURL).replaceAll("token=[^&]*", "token=***"));
		NetworkManager.getInstance().request(new TrackingCallback(handler), leaveMsgInfoURL, handler, null);
	}
	
	/**
	 * Returns null for a type other than 0, 1 or 2, or when encoding throws. Message text and
	 * email are URL-encoded as UTF-8, while the message id, phone, user id and token are appended
	 * as they are.
	 */
	private static String buildHandleResultURL(LeaveMsg leaveMsg, int type) {
		String leaveMsgInfoURL = null;
		try {
			String domainNameOfLeaveMsg = getDomainName();
			Logger.log("UpdateLeaveMsgInfo # getSendLeaveMsgHandleResultURL # domainName: " + domainNameOfLeaveMsg);
			
			String baseURL = domainNameOfLeaveMsg + "?c=message&m=message_save";
			switch (type) {
			case 0:
				String msg = leaveMsg.getMessage();
				msg = URLEncoder.encode(msg, "UTF-8");
				leaveMsgInfoURL = baseURL + "&lyidbs=" + leaveMsg.getMsgId() + "&notecontent=" + msg 
						+ "&phonenumber=" + leaveMsg.getPhone() + "&sub_type=note" 
						+ "&userid=" + GlobalParams.ConfigConstants.userId + "&token=" + GlobalParams.ConfigConstants.token;
				break;

			case 1:
				String email = URLEncoder.encode(leaveMsg.getEmail(), "UTF-8"); // 邮箱
				String info = leaveMsg.getMessage();
				info = URLEncoder.encode(info, "UTF-8");
				// The email subject is a fixed literal, encoded in the same way as the other
				// values.
				String title = URLEncoder.encode("邮件主题", "UTF-8"); // 邮件主题
				leaveMsgInfoURL = baseURL + "&emailTo=" + email + "&email_content=" + info + "&email_title=" + title +
									"&lyidbs=" + leaveMsg.getMsgId() + "&sub_type=email" + 
									"&userid=" + GlobalParams.ConfigConstants.userId + "&token=" + GlobalParams.ConfigConstants.token;
				break;

			case 2:
				String s = leaveMsg.getMessage();
				s = URLEncoder.encode(s, "UTF-8");
				leaveMsgInfoURL = baseURL + "&lyidbs=" + leaveMsg.getMsgId() + "&restscontent=" + s +
						"&sub_type=rests" + "&userid=" + GlobalParams.ConfigConstants.userId + "&token=" + GlobalParams.ConfigConstants.token +
							"&siteid=" + GlobalParams.ConfigConstants.siteId + "&token=" + GlobalParams.ConfigConstants.token;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return leaveMsgInfoURL;
	}
	
	private static String getDomainName() {
		String domainName = null;
		
		try {
			String untreatedLeaveMsgNumUrl = SharePreferenceOperator.getSiteValue(ChatUtils.application.getApplicationContext(), GlobalParams.systemUrlPreferenceName, "untreatedleavemsgnum");
			Logger.log("UpdateLeaveMsgInfo # getDomainNameOfLeaveMsg # untreatedLeaveMsgNumUrl: " + untreatedLeaveMsgNumUrl);
			
			if (untreatedLeaveMsgNumUrl != null && untreatedLeaveMsgNumUrl.trim().length() > 0) {
				// The limit of 2 splits only at the first "?".
				String[] dNames = untreatedLeaveMsgNumUrl.split("\\?", 2);
				if (dNames != null && dNames.length >= 1) {
					domainName = dNames[0];
					Logger.log("UpdateLeaveMsgInfo # getDomainNameOfLeaveMsg # domainName: " + domainName);
				} else {
					domainName = "http://leavemsg.example/index.php";
				}
			} else {
				domainName = "http://leavemsg.example/index.php";
			}
			
		} catch (Exception e) {
			domainName = "http://leavemsg.example/index.php";
		}
		
		return domainName;
	}
}
