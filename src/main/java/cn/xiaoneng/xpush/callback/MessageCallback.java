package cn.xiaoneng.xpush.callback;

import java.util.Map;

import org.json.JSONObject;

/**
 * isOnLine is a long rather than a boolean, so implementations compare its value instead of
 * testing it as a flag.
 */
public interface MessageCallback {
    /**
     * 客户端收到message时回调该接口
     *
     * @param appId       应用ID
     * @param clientId    客户唯一标识
     * @param messageId   xpush消息id
     * @param isOnLine    是否在线
     * @param contentType 消息类型
     * @param content     xpush消息体
     * @param from        发送端标识
     * @param to          接收端标识
     */
    void onMessage(String appId, String clientId, String messageId, long isOnLine,
                   int contentType, JSONObject content, String from, String to, String channelInfo, Map<String, String> others);
}
