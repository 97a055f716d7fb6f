package cn.xiaoneng.message;

import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 语音信息（msgType 6）：the voice on the server (audioUrl), its local file and its length in
 * seconds.
 */
public class AudioMessage extends BaseMessage {

    public int duration = 0;
    public String audioUrl = null;
    public String localPath = null;

    public AudioMessage() {
        // audio message type
        this.msgType = 6;
    }

    /**
     * 消息请求。"url" is the voice, with "&amp;" turned back into "&"; a blank, missing or
     * non-numeric "duration" gives 0. Returns null, after logging, for a null or empty map, a
     * "type" other than 6, or any other exception.
     */
    public static AudioMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                             Map<String, String> paramsmap) {
        AudioMessage audioMessage = null;
        try {
            if (paramsmap == null || paramsmap.size() <= 0 || Integer.valueOf(paramsmap.get("type")) != 6) {
                Logger.error("createChatTextMessage Failed! paramsmap or type invalid");
                return null;
            }
            audioMessage = new AudioMessage();
            audioMessage.readMap(settingid, xnserver, timestamp, paramsmap);
            audioMessage.text = paramsmap.get("msg");
            audioMessage.audioUrl = paramsmap.get("url").replace("&amp;", "&");
            try {
                audioMessage.duration = Integer.parseInt(paramsmap.get("duration").trim());
            } catch (Exception e) {
                audioMessage.duration = 0;
            }
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            audioMessage = null;
        }
        return audioMessage;
    }

    /**
     * 创建，来自JSON语句。Ids, time and type come from the arguments; a malformed jsonstring is
     * only logged.
     */
    public static AudioMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                              String jsonstring, long timestamp) {
        AudioMessage audioMessage = new AudioMessage();
        try {
            JSONObject json = new JSONObject(jsonstring);
            audioMessage.readBaseJson(usersendid, userid, settingid, sessionid, json, timestamp);
            audioMessage.duration = json.optInt("duration", 0);
            audioMessage.audioUrl = json.optString("audiourl", null);
            audioMessage.localPath = json.optString("audiolocal", null);
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        return audioMessage;
    }

    /**
     * The keys createFromJson reads back; null on failure.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = toBaseJson();
            jsonObject.put("duration", this.duration);
            jsonObject.put("audiourl", this.audioUrl);
            jsonObject.put("audiolocal", this.localPath);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
