package cn.xiaoneng.core.message;

import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 视频信息（msgType 8）：a thumbnail (remoteUrl, kept at localPath) and the video (videoUrl).
 */
public class VideoMessage extends BaseMessage {

    public String localPath = null;
    public String remoteUrl = null;
    public String videoUrl = null;

    public VideoMessage() {
        // video message type
        this.msgType = 8;
    }

    /**
     * 消息请求。As for a picture, "url" is the thumbnail and "sourceurl" the video, both with
     * "&amp;" turned back into "&"; the thumbnail is kept under the "xn_pic_thumb_dir" setting.
     * Returns null, after logging, for a null or empty map, a "type" other than 8, or any
     * exception.
     */
    public static VideoMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                             Map<String, String> paramsmap) {
        VideoMessage videoMessage = null;
        try {
            if (paramsmap == null || paramsmap.size() <= 0 || Integer.valueOf(paramsmap.get("type")) != 8) {
                Logger.error("createChatTextMessage Failed! paramsmap or type invalid");
                return null;
            }
            videoMessage = new VideoMessage();
            videoMessage.readMap(settingid, xnserver, timestamp, paramsmap);
            videoMessage.text = paramsmap.get("msg");
            videoMessage.remoteUrl = paramsmap.get("url").replace("&amp;", "&");
            videoMessage.videoUrl = paramsmap.get("sourceurl").replace("&amp;", "&");
            videoMessage.localPath = SessionManager.getInstance().getSettings().get("xn_pic_thumb_dir") + "thumb_" + videoMessage.msgId;
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            videoMessage = null;
        }
        return videoMessage;
    }

    /**
     * 创建，来自JSON语句。Ids, time and type come from the arguments; a malformed jsonstring is
     * only logged.
     */
    public static VideoMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                              String jsonstring, long timestamp) {
        VideoMessage videoMessage = new VideoMessage();
        try {
            JSONObject json = new JSONObject(jsonstring);
            videoMessage.readBaseJson(usersendid, userid, settingid, sessionid, json, timestamp);
            videoMessage.localPath = json.optString("thumblocal", null);
            videoMessage.remoteUrl = json.optString("thumburl", null);
            videoMessage.videoUrl = json.optString("videourl", null);
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        return videoMessage;
    }

    /**
     * The keys createFromJson reads back; null on failure.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = toBaseJson();
            jsonObject.put("thumblocal", this.localPath);
            jsonObject.put("thumburl", this.remoteUrl);
            jsonObject.put("videourl", this.videoUrl);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
