/*
 * Keeps one shared manager between a T2DConnection and a single registered ViewListener. Requests
 * from the app (login, logout, regain, user info, user management, transfer lists) are forwarded
 * to the connection. The connection's ChatListener callbacks come back through the notify methods,
 * where they are filtered or translated before reaching the view. Login first makes sure server
 * addresses exist, either from the cached LoginUser or from a ServerInfoParser fetch, and only
 * then calls login on the connection. The login user, the recent-user map with its last send key,
 * and globals in GlobalParams and ChatUtils are shared across calls; destroy or close tears
 * everything down, including the singleton.
 */
package cn.xiaoneng.t2d.connection2;

import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.config.SiteConfig;
import cn.xiaoneng.t2d.callback.ChatListener;
import cn.xiaoneng.t2d.callback.ConnectionStatus;
import cn.xiaoneng.t2d.callback.ViewListener;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.parser.ServerInfoParser;
import cn.xiaoneng.t2d.connection.proxy.FlashServerProxy;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2d.user.model.UserProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：T2DConnectionManager.java
 * 类描述：客户端和客服端的连接管理者
 */
public class T2DConnectionManager implements ChatListener {
	/**
	 * Shared instance; releaseResources sets it back to null, so the next getInstance builds a
	 * fresh manager and connection.
	 */
	private static T2DConnectionManager instance = null;
	/**
	 * Created in the constructor and set to null by releaseResources, which is why every request
	 * checks it for null first.
	 */
	private ConnectionStatus connectionInvoke = null;
	/**
	 * Only registerViewListener sets this; every notify method drops its event while it is null.
	 */
	private ViewListener viewListener;
	/**
	 * Copied from GlobalParams.loginUser in requestLogin and requestUserRegain, and recovered in
	 * notifyLoginResult when still null.
	 */
	private LoginUser loginUser = null;
	/**
	 * Largest send key of an accepted RECENTS list; -1 means none has arrived yet, so the first
	 * list always replaces the map.
	 */
	private int recentSendKey = -1;
	/**
	 * Keyed by user id, so a later profile with the same id overwrites the earlier one.
	 */
	private Map<String,UserInfo> recentUsers = new HashMap<String,UserInfo>();

	/**
	 * 获取T2DConnectionManager对象
	 * @return T2DConnectionManager对象
	 */
	public static T2DConnectionManager getInstance(){
		// Builds the manager on the first call, and again after releaseResources has cleared
		// instance.
		if(instance == null){
			instance = new T2DConnectionManager();
		}

		return instance;
	}

	private T2DConnectionManager(){
		// The connection gets this manager as its ChatListener, so its callbacks arrive in the
		// notify methods below.
		connectionInvoke = new T2DConnection(this);
	}

	/**
	 * 注册T2DConnection的回调实例
	 * @param listener T2DConnection的回调实例
	 */
	public void registerViewListener(ViewListener listener){
		Logger.log("T2DConnectionManager # registerT2DConnectionCallback # " +
				"t2dViewListener: " + listener);
		// A null argument is ignored and the current listener stays; a non-null one replaces it.
		if(listener != null){
			viewListener = listener;
		}
	}

	/**
	 * 请求登录
	 */
	public void requestLogin(){
		Logger.log("T2DConnectionManager # requestLogin # in, _t2dConnectionInvoke: " + connectionInvoke);
		// GlobalParams.loginUser must be set before this call, since hasTcpServers is invoked on
		// it directly.
		loginUser = GlobalParams.loginUser;
		T2DConnection.setLoginUser(loginUser);
		boolean validFlashServer = loginUser.hasTcpServers();
		Logger.log("T2DConnectionManager # requestLogin # isValidFlashServer: " + validFlashServer);
		
		// A null or blank siteId becomes "0" so the Long.valueOf below has a number to parse. For
		// example, siteId "0" and loginTime "300000" give 300000, which is under 600000, so the
		// cached addresses are used.
		if(GlobalParams.siteId == null || GlobalParams.siteId.trim().length() <= 0){
			GlobalParams.siteId = "0";
		}
		
		// Reuses the cached server addresses only when the user has TCP servers and loginTime
		// minus siteId is under 600000 (10 * 60 * 1000). Otherwise the list is fetched again. Both
		// fields must hold decimal numbers, or Long.valueOf throws.
		if(validFlashServer 
				&& (Long.valueOf(loginUser.loginTime) - Long.valueOf(GlobalParams.siteId)) < (10 * 60 * 1000)){
			// The cached branch saves only the site id and the two xpush addresses taken from the
			// login user.
			Map<String,String> serverMap = new HashMap<String, String>();
			serverMap.put("siteidOrSellerid", loginUser.siteId);
			serverMap.put("xpushim", loginUser.xpushImServer);
			serverMap.put("xpushthirdpush", loginUser.xpushThirdPushServer);

			Logger.log("T2DConnectionManager # requestLogin # local getFlashServer, serverMap: " + serverMap);
			SiteConfig.saveConfig(ChatUtils.application, serverMap);

			if(connectionInvoke != null){
				// Login starts only after the addresses have been saved.
				connectionInvoke.login();
			}
		}else{
			// In this branch the connection's login is called later, from the fetch's success
			// callback.
			fetchFlashServer();
		}
	}
	
	/**
	 * Builds the list URL from flashServerUrl with the query siteid=<login user's
	 * siteId>&from=androidapp, starts the load through FlashServerProxy, and waits for the
	 * parser's callback. An error goes through notifyInitResult, which can call this method again
	 * while serverListAttempts is still positive.
	 */
	private void fetchFlashServer(){
		String serverApi = GlobalParams.flashServerUrl + "?siteid=" 
				+ loginUser.siteId + "&from=androidapp";
		// Stored in GlobalParams so the callback below and other code work on the same parser.
		GlobalParams.serverInfoParser = ServerInfoParser.getInstance();
		FlashServerProxy.loadFlashServer(serverApi);
		
		GlobalParams.serverInfoParser.requestServerAddress(new ServerInfoParser.Callback() {	
			@Override
			public void onError(String message) {
				// Routed through notifyInitResult so the message is checked against the retry
				// codes and the budget.
				notifyInitResult(false,message);
			}

			@Override
			public void onSuccess(Map<String, String> serverMap) {
				// Added before saving so the saved map carries the same site key as the cached
				// branch.
				serverMap.put("siteidOrSellerid", loginUser.siteId);
				SiteConfig.saveConfig(ChatUtils.application, serverMap);

				// The t2d and tchat entries are split on ";" and looked up with the prefix "tcp";
				// the other entries are used as they are.
				GlobalParams.t2dServer = GlobalParams.serverInfoParser
						.findSegmentWithPrefix(serverMap.get("t2dmqttserver"), ";", "tcp");
				GlobalParams.tchatServer = GlobalParams.serverInfoParser
						.findSegmentWithPrefix(serverMap.get("tchatmqttserver"), ";", "tcp");
				GlobalParams.crmServer = serverMap.get("crmserver");
				GlobalParams.serverUrl = serverMap.get("manageserver");
				GlobalParams.fileServer = serverMap.get("fileserver");
				GlobalParams.t2dStatus = serverMap.get("t2dstatus");
				GlobalParams.xpushImServer = serverMap.get("xpushim");
				GlobalParams.xpushThirdPushServer = serverMap.get("xpushthirdpush");
				ChatUtils.trailServer = serverMap.get("trailserver");

				// The fetched addresses are copied onto the login user as well, so the globals and
				// the user hold the same values.
				loginUser.serverAddress = GlobalParams.t2dServer;
				loginUser.tchatServer = GlobalParams.tchatServer;
				loginUser.crmServer = GlobalParams.crmServer;
				loginUser.manageServer = GlobalParams.serverUrl;
				loginUser.fileServer = GlobalParams.fileServer;
				loginUser.t2dStatus = GlobalParams.t2dStatus;
				loginUser.xpushImServer = GlobalParams.xpushImServer;
				loginUser.xpushThirdPushServer = GlobalParams.xpushThirdPushServer;
				loginUser.trailServer = ChatUtils.trailServer;

				Logger.log("T2DConnectionManager requestLogin getFlashServer, " +
						"t2d: " + GlobalParams.t2dServer + "; " +
						"tchat: " + GlobalParams.tchatServer +"; " +
						"crm: " + GlobalParams.crmServer + "; " +
						"trailServer: " + ChatUtils.trailServer + "; "+
						"t2dStatus: " + GlobalParams.t2dStatus + "; "+
						"xpushimserver: " + GlobalParams.xpushImServer + "; "+
						"xpushthirdpushserver: " + GlobalParams.xpushThirdPushServer);

				if(connectionInvoke != null){
					// Login starts only after every address has been stored.
					connectionInvoke.login();
				}
			}
		});
	}

	/**
	 * 请求注销
	 */
	public void requestLogout(){
		Logger.log("T2DConnectionManager # requestLogout # in, _t2dConnectionInvoke: "
				+ connectionInvoke);
		
		if(connectionInvoke != null){
			connectionInvoke.logout();
		}
	}

	/**
	 * 关闭网络连接
	 */
	private void requestEndConnection(){
		Logger.log("T2DConnectionManager # requestEndConnection # in, " +
				"_t2dConnectionInvoke: " + connectionInvoke);
		
		if(connectionInvoke != null){
			connectionInvoke.endConnection();
		}
	}

	/**
	 * 请求恢复会话数据
	 */
	public void requestUserRegain(){
		Logger.log("T2DConnectionManager # requestUserRegain # in, " +
				"_t2dConnectionInvoke: " + connectionInvoke);
		// A manager built again after releaseResources takes the login user here, as requestLogin does.
		loginUser = GlobalParams.loginUser;
		
		if(connectionInvoke != null){
			connectionInvoke.regain();
		}
	}

	/**
	 * 请求更新用户信息
	 * @param status 状态
	 */
	public void requestUpdateUserInfo(String status){

		Logger.log("T2DConnectionManager # requestUpdateUserInfomation # in, " +
				"_t2dConnectionInvoke: " + connectionInvoke + "; status: " + status);
		
		if(connectionInvoke != null){
			connectionInvoke.updateUserInfo(status);
		}
	}

	/**
	 * 请求用户管理
	 * @param userManagerType 用户管理类型
	 * @param destKf 用户Id
	 */
	public void requestUserManager(int userManagerType, String destKf){
		Logger.log("T2DConnectionManager # requestUserManager # in, " +
				"_t2dConnectionInvoke: " + connectionInvoke + "; " +
				"action: " + userManagerType + "; " +
				"guestUserId: " + destKf);
		
		if(connectionInvoke != null){
			connectionInvoke.manageUser(userManagerType, destKf);
		}
	}
	
	/**
	 * 请求转移对话指定用户列表
	 */
	public void requestTransferUserList(int groupType){
		Logger.log("T2DConnectionManager # requestTransferUserList # in, " +
				"_t2dConnectionInvoke: " + connectionInvoke + "; " +
				"groupType: " + groupType);
		
		if(connectionInvoke != null){
			connectionInvoke.requestTransferUserList(groupType);
		}
	}
	
	/**
	 * 注销并且断开网络连接
	 */
	public void destroy(){
		Logger.log("T2DConnectionManager # destroy # in");
		// Logout is sent first, while the connection reference still exists; releaseResources then
		// nulls it.
		requestLogout();
		releaseResources();
	}
	
	/**
	 * 断开网络连接
	 */
	public void close(){
		Logger.log("T2DConnectionManager # close # in");
		// endConnection is sent before releaseResources nulls the connection.
		requestEndConnection();
		releaseResources();
	}
	
	/**
	 * 释放响应资源
	 */
	private void releaseResources(){
		// disconnect runs before the reference is dropped, because afterwards the connection can
		// no longer be reached from here.
		if(connectionInvoke != null){
			connectionInvoke.disconnect();
		}
		if(viewListener != null){
			viewListener = null;
		}
		if(connectionInvoke != null){
			connectionInvoke = null;
		}
		// Once this is cleared, getInstance returns a new manager, and this old one no longer gets
		// requests through getInstance.
		if(instance != null){
			instance = null;
		}
	}

	@Override
	public void notifyNetworkConnectStatus(int connectStatus) {
		Logger.log("T2DConnectionManager # onNetworkConnectStatus # connectStatus: " + connectStatus);

		if(viewListener != null){
			viewListener.onNetworkConnectStatus(connectStatus);
		}
	}

	@Override
	public void notifyInitResult(boolean result, String reason) {
		Logger.log("T2DConnectionManager # onConnectResult # _t2dViewListener: " + viewListener +"; " +
				"success: " + result + ", failedReasonID: " + reason);

		// serverListAttempts serves as a retry budget. Failure "10000" spends one unit and fetches
		// the server list again while any budget is left. Failure "100079" spends one unit without
		// refetching.
		if(!result && "10000".equals(reason)){
			GlobalParams.serverListAttempts--;
			if(GlobalParams.serverListAttempts > 0){
				fetchFlashServer();
			}
		}
		
		// "100079" spends budget without a refetch, so repeated failures with this code also move
		// toward being reported.
		if(!result && "100079".equals(reason)){
			GlobalParams.serverListAttempts--;
		}
		
		// A success is reported at once; a failure only once the budget is 0 or less. With
		// serverListAttempts 3, the first two "10000" failures retry silently and the third one is reported.
		if(viewListener != null && (result || GlobalParams.serverListAttempts <= 0)){
			viewListener.onConnectResult(result, reason);
		}
	}

	@Override
	public void notifyLoginResult(boolean success, String responsePayload,String reason) {
		Logger.log("T2DConnectionManager # onLoginResult # _t2dViewListener: " + viewListener +"; " +
						"_loginUser: " + loginUser +"; " +
						"GlobalParams.LOGIN_USER: " + GlobalParams.loginUser +";"+
						" success: " + success + "; " +
						"userInfo: " + responsePayload +"; " +
						"failedReasonID: " + reason);

		// Without a listener nothing happens, including the recovery of loginUser below.
		if(viewListener != null){
			// loginUser is recovered in this order: the field, then GlobalParams.loginUser, then
			// the user saved locally under "loginuser_information".
			if(loginUser == null && GlobalParams.loginUser != null){
				loginUser = GlobalParams.loginUser;
			}else if(loginUser == null && GlobalParams.loginUser == null){
				GlobalParams.loginUser = LoginUser.loadFromLocal(ChatUtils.application,
						"loginuser_information");
				loginUser = GlobalParams.loginUser;
			}

			Logger.log("T2DConnectionManager # onLoginResult # after check # " +
					"_t2dViewListener: " + viewListener +"; " +
					"_loginUser: " + loginUser +"; " +
					"GlobalParams.LOGIN_USER: " + GlobalParams.loginUser);
	
			if(success && responsePayload != null){
				// Any successful login with a payload sets offlineMode, even if the payload then
				// fails to parse.
				GlobalParams.offlineMode = true;
				
				CustomerUser userProfile = JsonParser.parseCustomerUser(responsePayload);
				// If parsing fails, the login user keeps its previous customer user, icon and
				// status, and those are what get reported.
				if(userProfile != null){
					loginUser.setCustomerUser(userProfile);
					loginUser.userIcon = userProfile.getUserIcon();
					loginUser.status = userProfile.getStatus();
				}
			}

			if(viewListener != null){
				// Status and customer user are read from the login user, so the view gets whatever
				// was set above or kept from before.
				viewListener.onLoginResult(success, loginUser.status, loginUser.getCustomerUser(), reason);
			}
		}
	}

	@Override
	public void notifyRegainResult(boolean success, int status, String reason) {
		// Any exception, including one thrown by the view callback, is printed and swallowed.
		try {
			Logger.log("T2DConnectionManager # onRegainResult # _t2dViewListener: " + viewListener + "; " +
				"success: " + success + "; " +
				"status: " + status + "; " +
				"failedReasonID: " + reason);

			if(viewListener != null){
				viewListener.onRegainResult(success, status, reason);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyUserCode(String userCode, long loginTime) {
		Logger.log("T2DConnectionManager # onUserCode # _t2dViewListener: " + 
							viewListener + "; " +
							"userCode: " + userCode + "; " +
							"loginTime: " + loginTime);
		
		// The clock offset is updated before the view receives the user code.
		setTimeDelta(loginTime);

		if(viewListener != null){
			viewListener.onUserCode(userCode, loginTime);
		}
	}
	
	/**
	 * Stores the local clock minus the given login time in ChatUtils.timeDelta; the value is
	 * positive when the local clock is ahead.
	 */
	private void setTimeDelta(long loginTime){
		Logger.log("T2DConnectionManager # setTimeDelta # loginTime: " + loginTime +
				"; MyUtil.MY_TIMEDETA: " + ChatUtils.timeDelta);
		// A timeDelta of Long.MAX_VALUE is never overwritten, and a non-positive loginTime is
		// ignored. For example, now = 1000000 and loginTime = 999400 store 600.
		if(loginTime > 0 && ChatUtils.timeDelta != Long.MAX_VALUE){
			long nowTime = System.currentTimeMillis();
			long detatime = nowTime - loginTime;
			Logger.log("setTimeDelta detatime = " + detatime);
			ChatUtils.timeDelta = detatime;
		}
	}

	/**
	 * Returns the values view of the map, so it reflects lists that arrive after the call.
	 */
	public Collection<UserInfo> getRecentUsers() {
		return recentUsers.values();
	}

	@Override
	public void notifyUserList(String userType, ArrayList<String> users,
								   boolean updateType, int sendKey, int totalUser) {
		// True means the map is cleared before the new users are stored; false means they are
		// merged in.
		boolean bForceUpdate = true;

		Logger.log("T2DConnectionManager # onUserList # _recentSendkey: " + recentSendKey + "; " +
				"userType: " + userType + ", " +
				"users: " + users + ", " +
				"updateType: " + updateType + ", " +
				"sendKey: " + sendKey + ", " +
				"totalUser: " + totalUser);

		// Only "RECENTS" lists are handled, and userType must not be null.
		if(userType.equals("RECENTS")){
			// ignore lists older than the last one received
			if(recentSendKey > sendKey)
				return;

			// With recentSendKey 5, a list keyed 5 is merged (no clear), a list keyed 6 replaces
			// the map, and a list keyed 4 has already returned above.
			if(recentSendKey >= 0){
				if(sendKey <= recentSendKey)
					bForceUpdate = false;
			}

			// The key is recorded even when addUserToRecentList stores nothing because there is no
			// listener or the list is empty.
			recentSendKey = sendKey;

			addUserToRecentList(bForceUpdate, users);

		}
	}

	private void addUserToRecentList(boolean bForceUpdate,ArrayList<String> data){

		Logger.log("T2DConnectionManager # addUserToRecentList # _t2dViewListener: " 
				+ viewListener + "; " +
				"bForceUpdate: " + bForceUpdate + "; " +
				"users: " + data);
		
		// With no listener, or an empty or null list, nothing is stored and onRecentUserListComplete is not
		// called.
		if(viewListener != null && data != null && data.size() > 0 ){

			if(bForceUpdate){
				// A forced update drops users missing from the new list; a merge keeps them.
				recentUsers.clear();
			}

			for (String user : data) {
				if(user != null){
					// Null entries and entries that fail to parse are skipped without stopping the
					// loop.
					UserProfile u = JsonParser.parseGuestUser(user);
					if(u != null)
						recentUsers.put(u.getUserId(), u);
				}
			}

			// Called once per accepted batch, after every entry has been stored.
			viewListener.onRecentUserListComplete();
		}
	}

	@Override
	public void notifyUserChat(String destId, String destInfo,
								  String chatSessionId, String msg) {
		Logger.log("T2DConnectionManager # onUserChat # _t2dViewListener: "
						+ viewListener + "; " + "destId: " + destId + "; "
						+ "destInfo: " + destInfo + "; " + "chatSessionId: "
						+ chatSessionId + "; " + "msg: " + msg);

		// Chats of long customer-service ids are not passed to the view.
		if (viewListener != null && !ChatUtils.isLongKfId(destId)) {
			viewListener.onUserChat(destId, destInfo, chatSessionId, msg);
		}
	}

	@Override
	public void notifyUserChanged(String userId, String userData) {
		Logger.log("T2DConnectionManager # onUserChanged # _t2dViewListener: "
						+ viewListener + "; " + "userID: " + userId + "; "
						+ "userInfo: " + userData);

		try {
			if (viewListener != null) {
				// The user id equal to the user's own userId updates the logged-in customer.
				// Ids containing the marker below are skipped. Any exception, including a null
				// loginUser or userId, is logged and swallowed.
				if (loginUser.userId.equals(userId)) {
					// Only a parsed, non-null profile replaces the logged-in customer and is
					// reported.
					CustomerUser user = JsonParser.parseCustomerUser(userData);
					if (user != null) {
						loginUser.setCustomerUser(user);
						viewListener.onMyInfoChanged(userId, loginUser.getCustomerUser());
					}
				} else if (!userId.contains("_ISME9754_T2D_")) {
					UserProfile u = JsonParser.parseGuestUser(userData);
					// A guest update reaches the view only if its profile parses.
					if (u != null)
						viewListener.onGuestInfoChanged(userId, u);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("onUserChanged exception: " + e.getMessage() + " , "
					+ e.getStackTrace());
		}
	}

	@Override
	public void notifyTransferSession(String guestCid, String sellerid,
									 String trans_users, int type, String trans_reason,
									 String trans_param) {
		Logger.log("T2DConnectionManager # onNotifyTransferSession # _t2dViewListener: "
						+ viewListener + "; " + "chatSessionId: " + guestCid
						+ "; " + "srcId: " + sellerid + "; " + "users: "
						+ trans_users + "; " 
						+ "type: " + type + "; " 
						+ "reason: " + trans_reason + "; " 
						+ "param: " + trans_param);

		// Needs a listener, a non-empty session id and a non-empty transfer-user string; anything
		// else is dropped.
		if (viewListener != null && guestCid != null && guestCid.length() > 0
				&& trans_users != null && trans_users.length() > 0) {
			// The guest is the first transfer-user entry that is not a long customer-service id.
			// If there is none, sellerid is used, and if that is null too the event is dropped.
			String guestId = getGuestUserID(trans_users);
			if(guestId == null){
				if(sellerid != null){
					guestId = sellerid;
				}else{
					return;
				}
			}
			
			// The sellerid fallback is checked as well, so a long customer-service id here sends
			// nothing to the view.
			if(!ChatUtils.isLongKfId(guestId)){
				// Bundles the transfer details so the view receives them in one object together
				// with the chosen guest id.
				ConfigData transData = new ConfigData();
				transData.transferType = type;
				transData.srcId = sellerid;
				transData.chatSessionId = guestCid;
				transData.transferUserId = guestId;
				transData.reason = trans_reason;
				transData.param = trans_param;
				
				transferGuestSession(guestId, guestCid, transData);
			}
		}
	}

	private void transferGuestSession(String guestUserId,String chatSessionId,ConfigData data){
		Logger.log("T2DConnectionManager # transferGuestSession # _t2dViewListener: " 
								+ viewListener + "; " +
								"guestUserID: " + guestUserId + "; " + 
								"chatSessionId: " + chatSessionId + ";" + 
								"transferData: " + data);

		// Repeats the checks because the chosen id can be an empty string when an entry was only
		// whitespace.
		if(viewListener != null && guestUserId != null && guestUserId.length() > 0 
				&& chatSessionId != null && chatSessionId.length() > 0 
				&& data != null){
			viewListener.onTransferSession(guestUserId, chatSessionId, data);
		}
	}

	private String getGuestUserID(String own_groups){
		Logger.log("T2DConnectionManager # getGuestUserID # users: " + own_groups);

		String userResult = null;
		if(own_groups != null && own_groups.length() > 0 ){
			String[] users;
			// Text without a comma becomes a single entry. For "a,b", where "a" is a long
			// customer-service id and "b" is not, "b" is returned.
			if(own_groups.indexOf(",") >= 0){
				users = own_groups.split(",");
			}else{
				users = new String[1];
				users[0] = own_groups;
			}
			
			// first entry that is not a long customer-service id
			for (String u : users) {
				if(u != null && u.length() > 0){
					// Entries are trimmed before the check, so spaces after commas do not end up
					// in the returned id.
					String candidate = u.trim();
					if(!ChatUtils.isLongKfId(candidate)) {
						userResult = candidate;
						break;
					}
				}
			}
		}
		
		return userResult;
	}

	/**
	 * Session-closed events are accepted but not passed on to the view.
	 */
	@Override
	public void notifySessionClosed(String chatSessionId) {
		
	}

	@Override
	public void notifyMessageReceived(int groupType, String messageData,String siteId) {
		Logger.log("T2DConnectionManager # onNotifyMessageChannel # _t2dViewListener: " 
				+ viewListener + "; " +
				"channelType: " + String.valueOf(groupType) + "; " +
				"channelValue: " + messageData + "; " +
				"siteID: " + siteId );
  
		if(viewListener != null){

			// Only group types 200, 114 and 115 are acted on; any other type is just logged.
			switch (groupType) {
				case 200:
					notifyUntreatedMsgNumChanged(messageData);
					break;

				case 114:
					viewListener.onViewHidden();
					break;

				case 115:
					viewListener.onViewDestroyed();
					break;
					
				default:
					Logger.log("T2DConnectionManager # onNotifyMessageChannel # channelType = " 
							+ groupType + " ,channelValue = " + messageData);
					break;
			}
		}
	}

	private void notifyUntreatedMsgNumChanged(String messageData){
		Logger.log("T2DConnectionManager # notifyUntreatedMsgNumChanged # _t2dViewListener: " 
				+ viewListener + "; " + "channelValue = " + messageData);

		try {
			if(viewListener != null && messageData != null){
				// The payload must be a JSON object. A missing "num" key is ignored, while
				// malformed JSON or a non-integer "num" throws JSONException, which is logged and
				// swallowed.
				JSONObject ob = new JSONObject(messageData);
				if( ob != null && ob.has("num")){
					viewListener.onUntreatedMsgNumChanged(ob.getInt("num") );
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError("notifyUntreatedMsgNumChanged exception: " + e.getMessage() + " , " + e.getStackTrace());
		}
	}

	@Override
	public void notifyTransferUserList(int type, ArrayList<ConsultCategory> groupList) {
		Logger.log("T2DConnectionManager # onNotifyTransferUserList # _t2dViewListener: " + viewListener + "; " +
									"groupType: " + type + "; " +
									"transferPlatformList: " + groupList);

		if(viewListener != null){
			// An exception thrown by the view is printed and not rethrown to the connection.
			try {
				viewListener.onTransferUserList(type, groupList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void notifyErrorCode(int errorCode) {
		// Without a listener the error code is only logged, under the transfer-list method's
		// label.
		if(viewListener != null){
			viewListener.onErrorCode(errorCode);
		}else{
			Logger.log("T2DConnectionManager # onNotifyTransferUserList # _t2dViewListener: null");
		}
	}
}
