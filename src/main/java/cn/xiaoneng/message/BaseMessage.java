package cn.xiaoneng.message;

import cn.xiaoneng.session.SessionManager;

import java.util.Map;

import org.json.JSONException;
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

    /**
     * From a server parameter map, as the picture and file messages read it: the sender id is the
     * settingid argument, the name comes from externalname, else nickname, else username of the
     * user info, and the icon is kept under the "xn_pic_dir" setting by its file name.
     */
    protected void readMap(String settingid, JSONObject xnserver, long timestamp, Map<String, String> paramsmap) {
        this.userId = settingid;
        this.timestamp = timestamp;
        this.msgId = paramsmap.get("msgid");
        this.settingId = paramsmap.get("settingid");
        this.settingName = paramsmap.get("settingname");
        this.sessionId = paramsmap.get("sessionid");
        if (xnserver != null) {
            this.userName = xnserver.optString("externalname", null);
            if (this.userName == null || this.userName.trim().length() == 0) {
                this.userName = xnserver.optString("nickname", null);
            }
            if (this.userName == null || this.userName.trim().length() == 0) {
                this.userName = xnserver.optString("username", null);
            }
            this.userSignature = xnserver.optString("signature", null);
            this.userIcon = xnserver.optString("usericon", null);
        }
        String iconFileName = System.currentTimeMillis() + "_kf_icon";
        if (this.userIcon != null && this.userIcon.trim().length() != 0) {
            iconFileName = this.userIcon.substring(this.userIcon.lastIndexOf("/") + 1);
        }
        this.userIconLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + iconFileName;
    }

    /**
     * The fields every stored message keeps, under the keys of the picture and file messages.
     * Null fields are left out.
     */
    protected JSONObject toBaseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msgid", this.msgId);
        jsonObject.put("sendstatus", this.sendStatus);
        jsonObject.put("msgtype", this.msgType);
        jsonObject.put("uid", this.userId);
        jsonObject.put("uname", this.userName);
        jsonObject.put("uicon", this.userIcon);
        jsonObject.put("uiconlocal", this.userIconLocal);
        jsonObject.put("usignature", this.userSignature);
        jsonObject.put("textmsg", this.text);
        jsonObject.put("sessionid", this.sessionId);
        jsonObject.put("settingid", this.settingId);
        jsonObject.put("settingname", this.settingName);
        jsonObject.put("settingicon", this.settingIcon);
        return jsonObject;
    }

    /**
     * Reads back what toBaseJson wrote; ids and time come from the table row, absent keys leave
     * the fields as they are.
     */
    protected void readBaseJson(String usersendid, String userid, String settingid, String sessionid,
                                JSONObject json, long timestamp) {
        this.msgId = usersendid;
        this.userId = userid;
        this.settingId = settingid;
        this.sessionId = sessionid;
        this.timestamp = timestamp;
        this.sendStatus = json.optInt("sendstatus", this.sendStatus);
        this.settingName = json.optString("settingname", this.settingName);
        this.settingIcon = json.optString("settingicon", this.settingIcon);
        this.text = json.optString("textmsg", this.text);
        this.userName = json.optString("uname", this.userName);
        this.userIcon = json.optString("uicon", this.userIcon);
        this.userIconLocal = json.optString("uiconlocal", this.userIconLocal);
        this.userSignature = json.optString("usignature", this.userSignature);
    }

}
