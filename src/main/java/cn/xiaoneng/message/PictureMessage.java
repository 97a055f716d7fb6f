/*
 * Builds picture chat messages of type 2, from a server parameter map or from stored JSON, and
 * serializes them back with toJson. createFromMap decodes the thumbnail and source URLs. It
 * derives two local paths from a single time-stamped file name built with lastPathSegment: one for
 * the full picture under "xn_pic_dir" and one for the thumbnail under "xn_pic_thumb_dir". Sender
 * fields come from the user info object through a name fallback chain. toJson and createFromJson
 * share the same key names, so stored messages reload with their URLs, local paths and emotion
 * flag.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 图片信息。
 */

public class PictureMessage extends BaseMessage {

    /* picture message params */
    public String pictureName = null;
    /**
     * Filled from "extension" in the server map and from "picturetype" in stored JSON.
     */
    public String pictureType = null;
    /**
     * Remote thumbnail URL with size parameters appended by createFromMap.
     */
    public String pictureThumb = null;
    /**
     * Local thumbnail path; its file name is the full picture's local file name prefixed with
     * "thumb_".
     */
    public String pictureThumbLocal = null;
    /**
     * Remote URL of the full picture, taken from "sourceurl" with "&amp;" decoded.
     */
    public String pictureSource = null;
    public String pictureLocal = null;
    /**
     * Stays 0 unless the server map's "emotion" value parses as an integer; stored under
     * "isemotion".
     */
    public int isEmotion = 0;
    /**
     * Kept as the string the server sent under "size".
     */
    public String fileSize = null;

    /**
     * 初始化。
     */
    public PictureMessage() {
        // picture message type
        this.msgType = 2;
        this.pictureName = null;
        this.pictureType = null;
        this.pictureThumb = null;
        this.pictureThumbLocal = null;
        this.pictureSource = null;
        this.pictureLocal = null;
        this.isEmotion = 0;
        this.fileSize = null;
    }

    /**
     * 消息请求。
     *
     * @param settingid 客服组
     * @param xnserver  用户信息
     * @param timestamp 时间戳
     * @param paramsmap 映射集合
     * @return PictureMessage 图片类型
     */
    public static PictureMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                               Map<String, String> paramsmap) {

        PictureMessage pictureMsg = null;

        try {
            pictureMsg = new PictureMessage();

            // A null or empty map yields null before any field is read.
            if (paramsmap == null || paramsmap.size() <= 0) {
                pictureMsg = null;
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return pictureMsg;
            }

            // The map's "type" must parse and equal 2. A missing or non-numeric value throws, and
            // the outer catch returns null.
            int msgType = Integer.valueOf(paramsmap.get("type"));
            if (msgType != 2) {
                pictureMsg = null;
                Logger.error("createChatTextMessage Failed! type invalid");
                return pictureMsg;
            }

            // get field: userid
            pictureMsg.userId = settingid;
            // get field: timestamp
            pictureMsg.timestamp = timestamp;
            // get field: msgType
            pictureMsg.msgType = msgType;
            // get field: msgid
            pictureMsg.msgId = paramsmap.get("msgid");
            // get field: settingid
            pictureMsg.settingId = paramsmap.get("settingid");
            // get field: settingname
            pictureMsg.settingName = paramsmap.get("settingname");
            // get field: sessionid
            pictureMsg.sessionId = paramsmap.get("sessionid");
            // get field: text
            if (paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0) {
                // A blank or missing "msg" leaves text null.
                pictureMsg.text = paramsmap.get("msg");
            }
            // get field: ifEmotion
            String strEmotion = paramsmap.get("emotion");
            // A missing or blank emotion value means 0.
            if (strEmotion == null || strEmotion.trim().length() == 0) {
                pictureMsg.isEmotion = 0;
            } else {
                try {
                    pictureMsg.isEmotion = Integer.parseInt(strEmotion);
                } catch (Exception e) {
                    // A non-numeric emotion value falls back to 0 instead of failing the whole
                    // message, unlike the required keys.
                    pictureMsg.isEmotion = 0;
                }
            }
            // get field: picture thumbnail
            pictureMsg.pictureThumb = paramsmap.get("url").replace("&amp;", "&") + "&sw=300&sh=300";
            // Both URLs have "&amp;" turned back into "&". The thumbnail above also gets size
            // parameters appended after an '&', so "p?id=1&amp;v=2" becomes
            // "p?id=1&v=2&sw=300&sh=300".
            pictureMsg.pictureSource = paramsmap.get("sourceurl").replace("&amp;", "&");

            // get field: picture name
            pictureMsg.pictureName = paramsmap.get("oldfile");

            // pictureLocal
            String picFileName = System.currentTimeMillis() + "_kf_" + lastPathSegment(pictureMsg.pictureName);
            // Reaching this line means "url" and "sourceurl" were both present, since a missing
            // one throws in replace and the catch returns null. The file name is computed once and
            // shared by both local paths. With the clock at 123 and an "oldfile" of
            // "dir/photo.jpg", the picture goes to xn_pic_dir + "123_kf_photo.jpg" and the
            // thumbnail to xn_pic_thumb_dir + "thumb_123_kf_photo.jpg". A null "oldfile" gives
            // "123_kf_null".
            pictureMsg.pictureLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + picFileName;
            // pictureThumbLocal
            pictureMsg.pictureThumbLocal = SessionManager.getInstance().getSettings().get("xn_pic_thumb_dir") + "thumb_" + picFileName;

            // get field: picture type
            pictureMsg.pictureType = paramsmap.get("extension");

            // get field: file size
            pictureMsg.fileSize = paramsmap.get("size");

            // get user defined
            if (xnserver != null) {
                // get user name
                if (xnserver.has("externalname")) {
                    // The name falls back from externalname to nickname to username, each step
                    // taken only while the name so far is null or blank.
                    pictureMsg.userName = xnserver.getString("externalname");
                }
                if (pictureMsg.userName == null || pictureMsg.userName.trim().length() == 0) {
                    if (xnserver.has("nickname")) {
                        pictureMsg.userName = xnserver.getString("nickname");
                    }
                }
                if (pictureMsg.userName == null || pictureMsg.userName.trim().length() == 0) {
                    if (xnserver.has("username")) {
                        pictureMsg.userName = xnserver.getString("username");
                    }
                }
                // get user signature
                if (xnserver.has("signature")) {
                    pictureMsg.userSignature = xnserver.getString("signature");
                }
                // get user icon
                if (xnserver.has("usericon")) {
                    pictureMsg.userIcon = xnserver.getString("usericon");
                }
            }

            // set user icon local path
            String iconFileName = System.currentTimeMillis() + "_kf_icon";
            // The icon file name is the text after the last '/' of the icon URL, or the current
            // milliseconds plus "_kf_icon" when there is no URL. This reads the clock again, so it
            // may differ from the time in the picture file name.
            if (pictureMsg.userIcon != null && pictureMsg.userIcon.trim().length() != 0) {
                int closerPos = pictureMsg.userIcon.lastIndexOf("/");
                iconFileName = pictureMsg.userIcon.substring(closerPos + 1);
            }

            // The icon goes in the same directory as the full picture, with its name appended
            // directly.
            pictureMsg.userIconLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + iconFileName;

        } catch (Exception e) {

            Logger.error("Exception " + e.toString());

            Logger.error("createFromNET Failed! Exception");
            // Any exception, from a missing required key to a failed settings lookup, drops the
            // whole message to null.
            pictureMsg = null;

        }
        return pictureMsg;
    }

    /**
     * Returns the part of a name after its last '/' or '\', whichever comes later; taking the
     * larger index handles both separators in one pass.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // With neither separator the index is -1 and the whole name is returned. For example,
        // a/b\c.png gives index 3 and "c.png".
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(pos + 1);
    }

    /**
     * 创建，来自JSON语句。
     *
     * @param usersendid 消息ID
     * @param userid     用户ID
     * @param settingid  客服组ID
     * @param sessionid  会话ID
     * @param jsonstring json语句
     * @param timestamp  时间戳
     * @return PictureMessage 图片类型
     */
    public static PictureMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                                String jsonstring, long timestamp) {

        PictureMessage pictureMsg = null;

        try {
            // new a message
            pictureMsg = new PictureMessage();
            // Ids, type and time come from the arguments rather than the JSON, so the "msgid",
            // "uid", "sessionid" and "settingid" keys written by toJson are not read back.
            pictureMsg.msgId = usersendid;
            pictureMsg.msgType = 2;
            pictureMsg.userId = userid;
            pictureMsg.settingId = settingid;
            pictureMsg.sessionId = sessionid;
            pictureMsg.timestamp = timestamp;

            // This inner try lets a null or unparsable JSON string still return a message holding
            // only these row fields.
            try {
                JSONObject secondobj = new JSONObject(jsonstring);

                // get sendstatus field
                if (secondobj.has("sendstatus")) {
                    // Each key is read only when present; absent ones keep the constructor
                    // defaults.
                    pictureMsg.sendStatus = secondobj.getInt("sendstatus");
                }

                // get settingname field
                if (secondobj.has("settingname")) {
                    pictureMsg.settingName = secondobj.getString("settingname");
                }

                // get settingicon field
                if (secondobj.has("settingicon")) {
                    pictureMsg.settingIcon = secondobj.getString("settingicon");
                }

                // get textmsg field
                if (secondobj.has("textmsg")) {
                    pictureMsg.text = secondobj.getString("textmsg");
                }

                // get file picturename
                if (secondobj.has("picturename")) {
                    pictureMsg.pictureName = secondobj.getString("picturename");
                }

                // get file picturetype
                if (secondobj.has("picturetype")) {
                    pictureMsg.pictureType = secondobj.getString("picturetype");
                }

                // get file picturelocal
                if (secondobj.has("picturelocal")) {
                    pictureMsg.pictureLocal = secondobj.getString("picturelocal");
                }

                // get user icon local
                if (secondobj.has("uiconlocal")) {
                    pictureMsg.userIconLocal = secondobj.getString("uiconlocal");
                }

                // get picturethumblocal
                if (secondobj.has("picturethumblocal")) {
                    pictureMsg.pictureThumbLocal = secondobj.getString("picturethumblocal");
                }

                // get picturethumb
                if (secondobj.has("picturethumb")) {
                    pictureMsg.pictureThumb = secondobj.getString("picturethumb");
                }

                // get picturesource
                if (secondobj.has("picturesource")) {
                    pictureMsg.pictureSource = secondobj.getString("picturesource");
                }

                // get file filesize
                if (secondobj.has("filesize")) {
                    pictureMsg.fileSize = secondobj.getString("filesize");
                }

                // get isemotion
                if (secondobj.has("isemotion")) {
                    // Read as an int to match toJson, which writes the int field.
                    pictureMsg.isEmotion = secondobj.getInt("isemotion");
                }

                // get uname
                if (secondobj.has("uname")) {
                    pictureMsg.userName = secondobj.getString("uname");
                }

                // get usericon
                if (secondobj.has("uicon")) {
                    pictureMsg.userIcon = secondobj.getString("uicon");
                }

                // get signature
                if (secondobj.has("usignature")) {
                    pictureMsg.userSignature = secondobj.getString("usignature");
                }

            } catch (Exception e) {
                Logger.error("Exception " + e.toString());
            }

        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            pictureMsg = null;
        }

        return pictureMsg;
    }

    /**
     * Writes the base fields and every picture field. org.json omits keys whose value is null,
     * which is why createFromJson guards each read with has().
     */
    public String toJson() {
        String jsonstring = null;

        try {
            JSONObject jsonObject = new JSONObject();

            // message id
            jsonObject.put("msgid", this.msgId);

            // send status
            jsonObject.put("sendstatus", this.sendStatus);

            // msg type
            jsonObject.put("msgtype", this.msgType);

            // user id
            jsonObject.put("uid", this.userId);

            // user name
            jsonObject.put("uname", this.userName);

            // user icon
            jsonObject.put("uicon", this.userIcon);

            // user icon local
            jsonObject.put("uiconlocal", this.userIconLocal);

            // user signature
            jsonObject.put("usignature", this.userSignature);

            // text
            jsonObject.put("textmsg", this.text);

            // session id
            jsonObject.put("sessionid", this.sessionId);

            // setting id
            jsonObject.put("settingid", this.settingId);

            // setting name
            jsonObject.put("settingname", this.settingName);

            // setting icon
            jsonObject.put("settingicon", this.settingIcon);

            // picture name
            jsonObject.put("picturename", this.pictureName);

            // picture type
            jsonObject.put("picturetype", this.pictureType);

            // picture thumb
            jsonObject.put("picturethumb", this.pictureThumb);

            // picture thumb local
            jsonObject.put("picturethumblocal", this.pictureThumbLocal);

            // picture source
            jsonObject.put("picturesource", this.pictureSource);

            // picture local
            jsonObject.put("picturelocal", this.pictureLocal);

            // isEmotion
            jsonObject.put("isemotion", this.isEmotion);

            // file size
            jsonObject.put("filesize", this.fileSize);

            jsonstring = jsonObject.toString();

        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            // A failure is logged and null is returned, so callers must handle a null string.
            jsonstring = null;
        }

        return jsonstring;
    }

}
