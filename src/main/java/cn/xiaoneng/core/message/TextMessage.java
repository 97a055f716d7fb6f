package cn.xiaoneng.core.message;

import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文本信息（msgType 1）。
 */
public class TextMessage extends BaseMessage {

    public TextMessage() {
        // text message type
        this.msgType = 1;
    }

    /**
     * 消息请求。Returns null, after logging, for a null or empty map, a "type" other than 1, or
     * any exception.
     *
     * @param settingid 发送者ID
     * @param xnserver  用户信息
     * @param timestamp 时间戳
     * @param paramsmap 映射集合
     */
    public static TextMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                            Map<String, String> paramsmap) {
        TextMessage textMessage = null;
        try {
            if (paramsmap == null || paramsmap.size() <= 0 || Integer.valueOf(paramsmap.get("type")) != 1) {
                Logger.error("createChatTextMessage Failed! paramsmap or type invalid");
                return null;
            }
            textMessage = new TextMessage();
            textMessage.readMap(settingid, xnserver, timestamp, paramsmap);
            textMessage.text = paramsmap.get("msg");
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            textMessage = null;
        }
        return textMessage;
    }

    /**
     * 创建，来自JSON语句。Ids, time and type come from the arguments; a malformed jsonstring is
     * only logged.
     */
    public static TextMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                             String jsonstring, long timestamp) {
        TextMessage textMessage = new TextMessage();
        try {
            textMessage.readBaseJson(usersendid, userid, settingid, sessionid, new JSONObject(jsonstring), timestamp);
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        return textMessage;
    }

    /**
     * The keys createFromJson reads back; null on failure.
     */
    public String toJson() {
        try {
            return toBaseJson().toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
