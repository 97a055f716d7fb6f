package cn.xiaoneng.message;

import org.json.JSONObject;

/**
 * 消息。
 */
public abstract class BaseMessage {

    /* base parameters */
    public int msgType = 0;
    public int subType = 0;
    public String msgId = null;
    public long timestamp = 0;
    public String userId = null;
    public String userName = null;
    public String userIcon = null;
    public String userIconLocal = null;
    public String userSignature = null;
    public String text = null;
    public String sessionId = null;
    public String settingId = null;
    public String settingName = null;
    public String settingIcon = null;
    public int sendStatus = 0;
    public int retryCount = 0;
    public long lastUpdate = 0;
    public boolean isRead = false;
    public boolean fromNet = false;
    public boolean isSent = false;
    public boolean isDeleted = false;

    /**
     * 解析信息类型。
     *
     * @param info 信息
     * @return 类型
     */
    public static int parseMsgType(String info) {
        // Returns 0 for null or blank input, for text that is not a JSON object, and when
        // "msgtype" is absent or not an int, since the catch keeps the default.
        int msgType = 0;
        try {

            if (info == null || info.trim().length() == 0) {
                msgType = 0;
            } else {
                JSONObject jsonObject = new JSONObject(info);
                // Reads the same "msgtype" key that the subclasses' toJson methods write.
                msgType = jsonObject.getInt("msgtype");
            }

        } catch (Exception e) {
            // unparsable input yields type 0
        }

        return msgType;
    }

}
