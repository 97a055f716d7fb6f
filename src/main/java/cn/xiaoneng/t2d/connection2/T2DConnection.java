package cn.xiaoneng.t2d.connection2;

import cn.xiaoneng.mqtt.MQTTConnectionManager;
import cn.xiaoneng.network.connection.AppConnection;
import cn.xiaoneng.t2d.callback.ChatListener;
import cn.xiaoneng.t2d.callback.ConnectionStatus;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.user.LoginUser;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The agent connection T2DConnectionManager drives: the polled state machine of
 * t2d.connection.T2DConnection over the app connection "T2D", carrying out the manager's
 * ConnectionStatus calls and handing the server's events to the ChatListener.
 */
public class T2DConnection extends cn.xiaoneng.t2d.connection.T2DConnection implements ConnectionStatus {
	/** The login's session id, kept so that a connection built after close() can regain it. */
	private static String loginSessionId = null;
	private ChatListener chatListener = null;

	public T2DConnection(ChatListener listener) {
		super();
		this.chatListener = listener;
		this.sessionId = loginSessionId;
	}

	public static void setLoginUser(LoginUser user) {
		loginUser = user;
	}

	/**
	 * 2 ticks while logged in: a keepalive once 30000 ms have passed since the last status change
	 * or keepalive. 10083 reconnects: the app connection is dropped, and status 9 makes run() open
	 * a new one.
	 */
	@Override
	protected void sendCommand(int i) {
		if (i == 2 && System.currentTimeMillis() - this.lastStatusTime >= 30000) {
			sendKeepAlive();
			if (this.connectionStatus == 2) {
				publishMessage("remoteKeepAlive", new String[] { loginUser.userId }, true);
			}
		} else if (i == 10083) {
			resetConnection();
		}
	}

	@Override
	public void onConnectStatus(int paramInt) {
		chatListener.notifyNetworkConnectStatus(paramInt);
		super.onConnectStatus(paramInt);
		if (paramInt == 2) {
			chatListener.notifyInitResult(true, "");
		}
	}

	@Override
	protected void startConnect() {
		super.startConnect();
		// The agent's link "T2D" on the MQTT connection of its t2d server, the machine id as client id.
		if (this.appConnection == null && loginUser != null) {
			MQTTConnectionManager.getInstance().init(loginUser.machineId, loginUser.siteId);
			this.appConnection = new AppConnection(MQTTConnectionManager.getInstance().getMQTT(loginUser.serverAddress),
					"T2D", loginUser.machineId, this);
		}
	}

	@Override
	protected void connectRoom() {
		super.connectRoom();
		publishMessage("remoteLogin", new String[] {
				loginUser.userId, loginUser.machineId, "6", loginUser.signedPassword }, true);
		updateStatus(4);
	}

	/** The server's events, handed on to the ChatListener. */
	@Override
	protected void handleRemoteMethod(String methodName, JSONArray params) {
		super.handleRemoteMethod(methodName, params);
		if ("onLoginResult".equals(methodName)) {
			if (params.optBoolean(0)) {
				this.sessionId = params.optString(3);
				loginSessionId = this.sessionId;
				updateStatus(2);
			}
			chatListener.notifyLoginResult(params.optBoolean(0), params.optString(1), params.optString(2));
		} else if ("onRegainResult".equals(methodName)) {
			if (params.optBoolean(0)) {
				updateStatus(2);
			}
			chatListener.notifyRegainResult(params.optBoolean(0), params.optInt(1), params.optString(2));
		} else if ("onUserCode".equals(methodName)) {
			chatListener.notifyUserCode(params.optString(0), params.optLong(1));
		} else if ("onUserList".equals(methodName)) {
			ArrayList<String> users = new ArrayList<String>();
			JSONArray list = params.optJSONArray(1);
			for (int i = 0; list != null && i < list.length(); i++) {
				users.add(list.optString(i));
			}
			chatListener.notifyUserList(params.optString(0), users, params.optBoolean(2), params.optInt(3), params.optInt(4));
		} else if ("onUserChat".equals(methodName)) {
			chatListener.notifyUserChat(params.optString(0), params.optString(1), params.optString(2), params.optString(3));
		} else if ("onUserChanged".equals(methodName)) {
			chatListener.notifyUserChanged(params.optString(0), params.optString(1));
		} else if ("onNotifyTransferSession".equals(methodName)) {
			chatListener.notifyTransferSession(params.optString(0), params.optString(1), params.optString(2),
					params.optInt(3), params.optString(4), params.optString(5));
		} else if ("onNotifyMessageChannel".equals(methodName)) {
			chatListener.notifyMessageReceived(params.optInt(0), params.optString(1), params.optString(2));
		} else if ("onNotifyTransferUserList".equals(methodName)) {
			chatListener.notifyTransferUserList(params.optInt(0), JsonParser.parseTransferPlatforms(0, params.optString(1)));
		}
	}

	/** Connects and logs in: run() sends the login once the app connection is up. */
	@Override
	public boolean login() {
		startConnect();
		return true;
	}

	/** Logs out. */
	@Override
	public boolean logout() {
		return publishMessage("remoteLogout", new String[] { loginUser.userId }, true);
	}

	/** Ends the connection without logging out. */
	@Override
	public boolean endConnection() {
		stop();
		resetConnection();
		return true;
	}

	/** Regains the login: in offline mode run() sends the regain once the app connection is up. */
	@Override
	public boolean regain() {
		startConnect();
		return true;
	}

	/** Updates the agent's own info, e.g. {"status":3}. */
	@Override
	public boolean updateUserInfo(String json) {
		return publishMessage("remoteUpdateUserInfo", new String[] { loginUser.userId, json }, true);
	}

	/** Acts on a visitor, e.g. refuses it. */
	@Override
	public boolean manageUser(int action, String guestId) {
		return publishMessage("remoteUserManager", new String[] { loginUser.userId, String.valueOf(action), guestId }, true);
	}

	/** Asks for the transfer list of a group type (0 agent groups, 1 reception groups). */
	@Override
	public boolean requestTransferUserList(int groupType) {
		return publishMessage("remoteTransferUserList", new String[] { loginUser.userId, String.valueOf(groupType) }, true);
	}

	@Override
	public void disconnect() {
		endConnection();
	}
}
