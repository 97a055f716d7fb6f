/*
 * Declares the operations that a chat session SDK offers the app. These cover SDK initialization
 * with site id, app key and server type, and registering handlers and listeners for a given
 * session id. They also cover sending text, building a chat request URL, applying configuration,
 * loading settings, logging out and updating user details. Most of the session-scoped setters
 * return an int status whose values are left to implementations. release, setStatusListener,
 * setConfig and loadSettings take no session id and act on the SDK as a whole.
 */
package cn.xiaoneng.session;

import android.content.Context;

import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.core.chat.ChatListener;
import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.core.EvaluationRequest;
import cn.xiaoneng.core.listener.FileListener;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.LeaveMsgRequest;
import cn.xiaoneng.core.StatusListener;
import cn.xiaoneng.core.listener.VisitorListener;
import cn.xiaoneng.message.BaseMessage;

import java.util.Map;

public interface SessionApi {

	public int initSdk(Context context, String siteid, String appkey, int appKeyType, int serverType);

	public int setChatHandler(String sessionId, BaseMessage chatHandler);

	public int setOnlineStatusListener(String sessionId, ImageMessage onlineStatusListener);

	public int setMessageListener(String sessionId, EvaluationRequest messageListener);

	public int setChatListener(String sessionId, ChatListener chatListener);

	public int setFileListener(String sessionId, FileListener fileListener);

	public int setVisitorListener(String sessionId, VisitorListener visitorListener);

	public void release();

	public void setStatusListener(StatusListener sessionBuilder);

	public int sendTextMessage(String sessionId, String text, int formType);

	public String buildRequestUrl(String kefuUrl, String sessionId, String settingId, String userId, ChatSettings chatSettings);

	public void setConfig(ConfigData config);

	public Map<String, Map<String, Object>> loadSettings(Context context);

    public void logout(String siteId);

    public void updateUserLevel(String appKeyType,int userLevelValid);

    public void setServerListener(String sessionId, LeaveMsgRequest serverListener);

    public void updateUserInfo(String username, String userLevelValid,
                               boolean isFromLongUid, boolean isNormalVisitor);

    public void setOfflineMode(String sessionId, boolean offlineMode);
}
