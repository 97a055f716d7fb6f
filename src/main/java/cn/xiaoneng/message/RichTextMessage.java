package cn.xiaoneng.message;

import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 富文本信息。
 */

public class RichTextMessage extends BaseMessage {

    /* rich text message params */
    public String description = "";
    /**
     * The four rich text fields default to empty strings, not null, so toJson writes their keys
     * even when they are never set.
     */
    public String imageUrl = "";
    public String linkUrl = "";
    public String title = "";

    /**
     * 初始化。
     */
    public RichTextMessage() {
        // rich text message type
        this.msgType = 7;
    }

    /**
     * 创建映射。
     *
     * @param settingid 客服组
     * @param xnserver  用户信息
     * @param timestamp 时间戳
     * @param paramsmap 映射集合
     * @param isFromNet 来自于网络
     * @return RichTextMessage 富文本类型
     */
    public static RichTextMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                                Map<String, String> paramsmap, boolean isFromNet) {
        // Returns null for a null or empty map, a "type" other than 7, or a missing "desc",
        // "image" or "url", since replace on null throws. Any other exception outside the guarded
        // title and icon steps also returns null.
        RichTextMessage richTextMessage = null;
        try {
            richTextMessage = new RichTextMessage();
            if (paramsmap == null || paramsmap.size() <= 0) {
                richTextMessage = null;
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return richTextMessage;
            }

            Logger.debug("richtext_paramsmap=" + paramsmap);

            int msgType = Integer.valueOf(paramsmap.get("type"));
            if (msgType != 7) {
                richTextMessage = null;
                Logger.error("createChatTextMessage Failed! type invalid");
                return richTextMessage;
            }

            // fromNet is taken from the caller here, while createFromJson always sets it to true.
            richTextMessage.fromNet = isFromNet;
            // get field: userid
            richTextMessage.userId = settingid;
            // get field: timestamp
            richTextMessage.timestamp = timestamp;
            // get field: msgType
            richTextMessage.msgType = msgType;
            // get field: msgid
            richTextMessage.msgId = paramsmap.get("msgid");
            // get field: settingid
            if (paramsmap.containsKey("settingid")) {
                // Copied only when the key exists; otherwise settingId stays null.
                richTextMessage.settingId = paramsmap.get("settingid");
            }
            // get field: settingname
            richTextMessage.settingName = paramsmap.get("settingname");
            // get field: sessionid
            richTextMessage.sessionId = paramsmap.get("sessionid");
            // get field: description  strReplace
            richTextMessage.description = paramsmap.get("desc").replace("&apos;", "'").
                    replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            // get field: image url strReplace
            richTextMessage.imageUrl = paramsmap.get("image").replace("&apos;", "'").
                    replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            // get field: link url strReplace
            richTextMessage.linkUrl = paramsmap.get("url").replace("&apos;", "'").
                    replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            // text is the description
            richTextMessage.text = richTextMessage.description;
            // get field: title strReplace
            try {
                // The title is optional: a missing key throws in replace and falls back to "".
                // Entity decoding runs "&amp;" last, so "&amp;lt;" ends as "&lt;", not "<". The
                // same order applies to desc, image and url above.
                richTextMessage.title = paramsmap.get("title").replace("&apos;", "'").
                        replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            } catch (Exception e) {
                richTextMessage.title = "";
            }

            // get user defined
            if (xnserver != null) {
                // get user name
                if (xnserver.has("externalname")) {
                    richTextMessage.userName = xnserver.getString("externalname");
                }
                if (richTextMessage.userName == null || richTextMessage.userName.trim().length() == 0) {
                    if (xnserver.has("nickname")) {
                        richTextMessage.userName = xnserver.getString("nickname");
                    }
                }
                if (richTextMessage.userName == null || richTextMessage.userName.trim().length() == 0) {
                    if (xnserver.has("username")) {
                        richTextMessage.userName = xnserver.getString("username");
                    }
                }
                // get user signature
                if (xnserver.has("signature")) {
                    richTextMessage.userSignature = xnserver.getString("signature");
                }
                // get user icon
                if (xnserver.has("usericon")) {
                    richTextMessage.userIcon = xnserver.getString("usericon");
                }
            }
            // set user icon local path
            try {
                // This step has its own catch: a failure leaves userIconLocal as "" but keeps the
                // message. The "xn_pic_dir" setting is joined with no separator.
                String iconFileName = System.currentTimeMillis() + "_kf_icon";
                if (richTextMessage.userIcon != null && richTextMessage.userIcon.trim().length() != 0) {
                    int closerPos = richTextMessage.userIcon.lastIndexOf("/");
                    iconFileName = richTextMessage.userIcon.substring(closerPos + 1);
                }

                richTextMessage.userIconLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + iconFileName;
            } catch (Exception e) {
                richTextMessage.userIconLocal = "";
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            Logger.error("createChatTextMessage Failed! Exception");
            richTextMessage = null;
        }
        return richTextMessage;
    }

    /**
     * 创建，来自JSON语句。
     *
     * @param usersendid 消息ID
     * @param userid     用户ID
     * @param settingid  客服ID
     * @param sessionid  会话ID
     * @param jsonstring json语句
     * @param timestamp  时间戳
     * @return RichTextMessage 富文本类型
     */
    public static RichTextMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                                 String jsonstring, long timestamp) {
        // Values are stored as toJson wrote them, with no entity decoding. optInt and optString
        // give 0 or "" for missing keys, so every field below is overwritten and never left null.
        RichTextMessage richTextMessage = null;
        try {
            // new a message
            richTextMessage = new RichTextMessage();
            richTextMessage.msgId = usersendid;
            richTextMessage.msgType = 7;
            richTextMessage.userId = userid;
            richTextMessage.settingId = settingid;
            richTextMessage.sessionId = sessionid;
            richTextMessage.timestamp = timestamp;
            // Always true here, whatever the stored JSON held.
            richTextMessage.fromNet = true;
            try {
                JSONObject secondobj = new JSONObject(jsonstring);

                richTextMessage.sendStatus = secondobj.optInt("sendstatus");
                richTextMessage.settingName = secondobj.optString("settingname");
                richTextMessage.settingIcon = secondobj.optString("settingicon");
                richTextMessage.title = secondobj.optString("title");
                richTextMessage.description = secondobj.optString("desc");
                richTextMessage.imageUrl = secondobj.optString("image");
                richTextMessage.linkUrl = secondobj.optString("url");
                richTextMessage.text = secondobj.optString("msg");
                richTextMessage.userName = secondobj.optString("uname");
                richTextMessage.userIcon = secondobj.optString("uicon");
                richTextMessage.userIconLocal = secondobj.optString("uiconlocal");
                richTextMessage.userSignature = secondobj.optString("usignature");

            } catch (Exception e) {
                // A null or malformed jsonstring is only logged. The message keeps its argument
                // fields and the empty-string defaults.
                Logger.error("Exception " + e.toString());
            }
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            richTextMessage = null;
        }
        return richTextMessage;
    }

    /**
     * Writes no "msgid", so createFromJson restores the id only from its usersendid argument. Text
     * goes under "msg", not "textmsg" as in the other types. Null fields are omitted.
     */
    public String toJson() {
        String jsonstring = null;
        try {
            JSONObject jsonObject = new JSONObject();

            // send status
            jsonObject.put("sendstatus", this.sendStatus);

            // msg type
            jsonObject.put("msgtype", this.msgType);

            // user id
            jsonObject.put("uid", this.userId);

            // user name
            jsonObject.put("uname", this.userName);

            // user signature
            jsonObject.put("usignature", this.userSignature);

            // user icon
            jsonObject.put("uicon", this.userIcon);

            // user icon local
            jsonObject.put("uiconlocal", this.userIconLocal);

            // session id
            jsonObject.put("sessionid", this.sessionId);

            // setting id
            jsonObject.put("settingid", this.settingId);

            // setting name
            jsonObject.put("settingname", this.settingName);

            // setting icon
            jsonObject.put("settingicon", this.settingIcon);

            // text
            jsonObject.put("msg", this.text);

            // description
            jsonObject.put("desc", this.description);

            // image url
            jsonObject.put("image", this.imageUrl);

            // url;
            jsonObject.put("url", this.linkUrl);

            // title;
            jsonObject.put("title", this.title);


            jsonstring = jsonObject.toString();

        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            // Returns null rather than a partial string on failure.
            jsonstring = null;
        }

        return jsonstring;
    }

}
