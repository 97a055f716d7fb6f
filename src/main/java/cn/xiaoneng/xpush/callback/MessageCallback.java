package cn.xiaoneng.xpush.callback;

import java.util.Map;

import org.json.JSONObject;

/**
 * XPushManager.pollUnreadPushMessage hands each unread push of the push server to it.
 */
public interface MessageCallback {
    /**
     * 客户端收到message时回调该接口
     *
     * @param guestUserId          访客ID
     * @param guestUserName        访客名称
     * @param msgContent           消息内容
     * @param msgTime              消息时间
     * @param unreadCount          未读消息数
     * @param guestsUnreadCountObj 各访客未读消息数
     * @param guestUserInfo        访客信息
     * @param sessionId            会话ID
     * @param msgXml               消息XML
     */
    void onMessage(String guestUserId, String guestUserName, String msgContent, long msgTime,
                   int unreadCount, JSONObject guestsUnreadCountObj, String guestUserInfo, String sessionId, String msgXml, Map<String, String> msgValueMap);
}
