/*
 * Tracks a connection's numeric status and drives reconnection from a periodic timer. The
 * AppConnection callbacks turn transport events and incoming JSON-RPC messages into status updates
 * and keep-alive bookkeeping. The publishMessage overloads wrap outgoing calls as JSON-RPC
 * strings. startConnect registers the object with TimerScheduler, after which run reads
 * connectionStatus, lastStatusTime and connectedTime to choose a regain, room connect, login
 * timeout or reset. Actions go out through sendCommand codes, which subclasses override.
 */
package cn.xiaoneng.t2d.connection;

import cn.xiaoneng.util.JsonRpcMessage;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TimerScheduler;
import cn.xiaoneng.network.connection.AppConnection;
import cn.xiaoneng.network.connection.AppConnectionListener;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.user.LoginUser;

import org.json.JSONArray;

public class T2DConnection implements AppConnectionListener, Runnable {
	/**
	 * Shared by all instances; requestUserRegain reads its userId, machineId and signedPassword,
	 * so it must be set before that path runs.
	 */
	protected static LoginUser loginUser = null;
	protected AppConnection appConnection = null;
	protected String startTime = null;
	protected String sessionId = null;
	/**
	 * Stays -1 until the first updateStatus; resetConnection only moves to 9 once the status has
	 * left -1.
	 */
	protected int connectionStatus = -1;
	protected boolean loggedIn = false;
	protected boolean connecting = false;
	/**
	 * Set on every status change and on each counted keep-alive; run does nothing while it is
	 * still 0.
	 */
	protected long lastStatusTime = 0;
	/**
	 * sendKeepAlive sets status 8 when this is already 1 or more, and a remoteKeepAlive message
	 * resets it to 0.
	 */
	protected int unconfirmKeepAliveCount = 0;
	/**
	 * Zero means unset; startConnect records only the first start, and status 2 in run clears it.
	 */
	protected long connectStartTime = 0;
	/**
	 * Counts run ticks spent in status 9; every fifth tick triggers startConnect.
	 */
	protected int appConnectCount = 0;
	protected int roomConnectCount = 0;
	/**
	 * run sends 10083 once more than this many milliseconds have passed since connectedTime.
	 */
	protected int regainTimeoutMillis = 40000;
	/**
	 * Set when transport status 1 arrives and cleared on status 2; run's regain check ignores 0.
	 */
	private long connectedTime = 0;
	/**
	 * Counts run ticks in status 11 while SessionManager.offlineMode is set.
	 */
	private int regainCount = 0;

	/**
	 * Empty in this class; subclasses override it to act on the numeric codes passed from the
	 * callbacks and run.
	 */
	protected void sendCommand(int i){
		
	}
	public T2DConnection() {

		// Holds the creation time in epoch milliseconds as a decimal string.
		this.startTime = Long.valueOf(System.currentTimeMillis()).toString();
		connectedTime =0;
	}
	
	private void startTimer(){
		// Registers this Runnable with the shared scheduler; stop removes it, ending run calls.
		TimerScheduler.getInstance().addTask(this,1000);
		
	}
	private void stopTimer(){
		TimerScheduler.getInstance().removeTask(this);
	}

	public void stop() {
		
		stopTimer();
		
	}

	/**
	 * Maps transport status 1 to 10 (recording connectedTime and sending 10081 first), 0 to 9, and
	 * 2 to 11 after clearing connectedTime; other values are ignored.
	 */
	@Override
	public void onConnectStatus(int paramInt) {
		Logger.debug("@@@@@@ Connection onConnectStatus status = " + paramInt);
		if (paramInt == 1) {
			connectedTime = System.currentTimeMillis();
			sendCommand(10081);
			updateStatus(10);
		} else if (paramInt == 0) {
			updateStatus(9);
		}else if(paramInt==2){
			connectedTime=0;
			updateStatus(11);
			
		}
	}

	/**
	 * A message is dispatched only when both its params and method name are non-empty; null or
	 * empty input is dropped.
	 */
	@Override
	public void onPublish(String paramString) {
		Logger.debug("@@@@@@ Connection onPublish message = " + paramString);
		if ((paramString != null) && (paramString.length() > 0)) {
			JsonRpcMessage localIMessage = new JsonRpcMessage(paramString);
			JSONArray localJSONArray = localIMessage.getParams();
			Logger.debug("@@@@@@ Connection onPublish params = " + localJSONArray);
			if ((localJSONArray != null) && (localJSONArray.length() > 0)) {
				String methodName = localIMessage.getMethod();
				if ((methodName != null) && (methodName.length() > 0)) {
					handleRemoteMethod(methodName, localJSONArray);
				}
			}
		}
	}

	/**
	 * Parses like onPublish; on a successful ack the method is dispatched, on failure only a
	 * remoteKeepAlive clears the unconfirmed count.
	 */
	@Override
	public void onPublishHandler(boolean ackStatus, String paramString) {
		Logger.debug("@@@@@@ Connection onPublishHandler message = " + paramString
				+ ", success = " + ackStatus);
		if ((paramString != null) && (paramString.length() > 0)) {
			JsonRpcMessage localIMessage = new JsonRpcMessage(paramString);
			JSONArray localJSONArray = localIMessage.getParams();
			Logger.debug("@@@@@@ Connection onPublishHandler params = "
					+ localJSONArray);
			if ((localJSONArray != null) && (localJSONArray.length() > 0)) {
				String methodName = localIMessage.getMethod();
				Logger.debug("@@@@@@ Connection onPublishHandler method = "
						+ methodName);
				if ((methodName != null) && (methodName.length() > 0)) {
					if (ackStatus) {
						handleRemoteMethod(methodName, localJSONArray);
					} else {
						Logger.debug("@@@@@@ Connection onPublishHandler method = "	+ methodName + " ,params = " + localJSONArray);
						if ("remoteKeepAlive".equals(methodName)) {
							this.unconfirmKeepAliveCount = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Overrides that skip super lose the keep-alive reset and the command 5 sent for
	 * remoteNotifyUserChat.
	 */
	protected void handleRemoteMethod(String methodName, JSONArray paramList) {
		Logger.debug("@@@@@@ Connection onPublishHandler method = " + methodName + " ,params = " + paramList);
		if ("remoteKeepAlive".equals(methodName)) {
			this.unconfirmKeepAliveCount = 0;
		} 
		if("remoteNotifyUserChat".equals(methodName)){
			sendCommand(5);	
		}
	}

	protected void updateStatus(int status) {

		Logger.debug("@@@@@@ Connection updateStatus connectionStatus = " + this.connectionStatus + " ,status = " + status);

		// Only a real change refreshes lastStatusTime, so repeating the same status does not
		// restart the 30 s login timeout in run.
		if (this.connectionStatus != status) {
			this.connectionStatus = status;
			this.lastStatusTime = System.currentTimeMillis();
		}
	}

	protected void startConnect() {
		
		startTimer();
		// Keeps the earliest start time across repeated calls until run clears it on status 2.
		if (this.connectStartTime <= 0)
			this.connectStartTime = System.currentTimeMillis();
		
	}

	/**
	 * Returns true whenever appConnection is non-null, without checking the send result; the ack
	 * flag is only logged.
	 */
	public boolean publishMessage(String method, String[] paramList, boolean paramBoolean) {
		Logger.debug("@@@@@@ Connection publishMessage method = " + method
				+ " ,params = " + paramList + ", withACK = " + paramBoolean);

		boolean isOk = false;
		if (this.appConnection != null) {
			JsonRpcMessage localIMessage = new JsonRpcMessage(method, paramList);
		
				 this.appConnection.sendMessage(localIMessage.toString());
			
			isOk = true;
		}
		return isOk;
	}

	public boolean publishMessage(String paramString, JSONArray paramList,
			boolean paramBoolean) {
		Logger.debug("@@@@@@ Connection publishMessage method = " + paramString
				+ " ,params = " + paramList + ", withACK = " + paramBoolean);

		boolean isOk = false;

		if (this.appConnection != null) {

			JsonRpcMessage localIMessage = new JsonRpcMessage(paramString,
					paramList);
			
			this.appConnection.sendMessage(localIMessage.toString());

			isOk = true;
		}
		return isOk;
	}

	protected void connectRoom() {
		Logger.debug("@@@@@@ Connection roomConnect......");
		// Status 0 makes requestUserRegain a no-op until the status changes again.
		updateStatus(0);
	}

	protected void requestUserRegain() {
		Logger.debug("@@@@@@ Connection requestUserRegain......; connectionStatus: "	+ this.connectionStatus + "; isUseXPush: "+ SessionManager.offlineMode);
		// Because a send sets status 12, a second call does nothing until the status changes; the
		// fourth parameter is the literal "6".
		if ((this.connectionStatus != 12)
				&& (this.connectionStatus != 0)
				&& (this.connectionStatus != 2)) {
			publishMessage("remoteUserRegain", new String[] {
					loginUser.userId, sessionId, loginUser.machineId,
					"6", loginUser.signedPassword }, true);
			updateStatus(12);
		}
	}

	protected void sendKeepAlive() {
		Logger.debug("@@@@@@ Connection sendKeepAlive unconfirmKeepAliveCount = "	+ this.unconfirmKeepAliveCount);
		// This method only counts and publishes nothing itself; with one unanswered keep-alive
		// outstanding, the next call sets status 8.
		if (this.unconfirmKeepAliveCount >= 1) {
			updateStatus(8);
		} else {
			this.lastStatusTime = System.currentTimeMillis();
			this.unconfirmKeepAliveCount += 1;
		}
	}

	/**
	 * Timer callback, inactive until lastStatusTime is set. When the regain interval has passed,
	 * it sends 10083 and skips every status check for that tick. Otherwise the checks below run in
	 * order, and each can see a status change made by an earlier one.
	 */
	@Override
	public void run() {
		if (this.lastStatusTime > 0) {
			Logger.info("xiaoneng_natlker regain  1111111111111111");
			//距上次连接超过重连间隔时重连
			long currentTime = System.currentTimeMillis();
			// Example: connected at t=0 with the default 40000 ms, the first tick after t=40000
			// sends 10083 and resets connectedTime, so the next one comes after t=80000.
			if (((this.connectedTime != 0) && ((currentTime-this.connectedTime) > regainTimeoutMillis))) {
				connectedTime = currentTime;
				//重连
				sendCommand(10083);
				Logger.info("xiaoneng_natlker regain  222222222222");
				
			}else{
					//连接app server
				if (this.connectionStatus == 9) {
					Logger.info("@@@@@@ appconnection dicconnect, start appconnection connect......");
						this.appConnectCount += 1;
						Logger.debug("@@@@@@ Connection # run # APP_DISCONNECT appConnectCount: "+ this.appConnectCount);
						Logger.info("xiaoneng_natlker regain  333333333333");
						// Example: with status 9 held, ticks 1 to 4 only count, and tick 5 calls
						// startConnect and resets the count to 0.
						if(this.appConnectCount%5==0){
							startConnect();
							this.appConnectCount = 0;
						}
						
				}
				
				if ((this.connectionStatus == 11)) {					 
						Logger.info("@@@@@@ appconnection connected, start room connect......; isUseXPush: "+ SessionManager.offlineMode);
						Logger.info("xiaoneng_natlker regain  444444444444");
						//连接服务器后再尝试恢复长连接
						if( SessionManager.offlineMode){
							Logger.info("xiaoneng_natlker regain 55555555555555555"+regainCount);
							// Example: regain is tried on ticks where the count is 0, 3, 6 and 9;
							// on the tick where it reaches 11, 10082 is sent, the connection is
							// reset and offline mode is cleared.
							if(regainCount%3==0&&regainCount<10){
								sendCommand(10081);
								requestUserRegain();
								Logger.info("xiaoneng_natlker regain  666666666666");
							}
							regainCount=regainCount+1;
							if(regainCount>10){
								Logger.info("xiaoneng_natlker regain  777777777777777");
								sendCommand(10082);
								regainCount=0;
								// resetConnection sets status 9, so later ticks take the
								// app-reconnect branch.
								resetConnection();
								SessionManager.offlineMode=false;
							}
							}
						else{
							
								Logger.info("xiaoneng_natlker regain  8888888888888");
						// connectRoom sets status 0, so this branch runs once each time status 11
						// is reached.
						connectRoom();
						}	
					}
				
		
				//登陆超时，执行重连
				if((this.connectionStatus == 7)){
					Logger.info("xiaoneng_natlker regain  99999999999");
					Logger.info("@@@@@@ login timeout, start reconnect......");
					sendCommand(10083);
				}
				
				
				if (this.connectionStatus == 2) {

					Logger.info("xiaoneng_natlker regain  1221212121212122");
					sendCommand(2);
					
					// Clearing lets the next startConnect record a fresh start time.
					this.connectStartTime = 0;

				}
				
				//request login timeout
				if ((this.connectionStatus == 4)
						&& (System.currentTimeMillis() - this.lastStatusTime >= 30000)) {
					Logger.info("@@@@@@ connection request login timeout......");
					updateStatus(7);
				}
		
		}
		}
		}
	protected void resetConnection() {
		Logger.debug("T2DConnection # resetConnection # in, appConnection: " + this.appConnection + "; connectionStatus: "+ this.connectionStatus);
		// Disconnecting, dropping appConnection and changing status happen under one lock;
		// afterwards both publishMessage overloads return false.
		synchronized (this) {
			 GlobalParams.soundEnabled = false;
			if (this.appConnection != null) {
				this.appConnection.disconnect();
				this.appConnection = null;
			}

			if (this.connectionStatus != -1) {
				updateStatus(9);
			}
		}
	}

}
