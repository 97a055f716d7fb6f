/*
 * Builds file chat messages of type 4, either from a server parameter map (createFromMap) or from
 * a stored JSON string plus table-row ids (createFromJson), and turns them back into JSON with
 * toJson for storage. createFromMap fills the sender and setting fields and the file name,
 * extension and size. It then takes the sender name, signature and icon from the user info object
 * and derives a local icon path from the "xn_pic_dir" setting. toJson writes the keys
 * createFromJson reads, so a stored message reloads with the same file and sender fields. Each
 * factory returns null instead of throwing when its input cannot be used.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文件信息。
 */

public class FileMessage extends BaseMessage {

    /* file message params */
    public String fileName = null;
    /**
     * Filled from "extension" in the server map and from "filetype" in stored JSON.
     */
    public String fileExtension = null;
    /**
     * Of the code here, only createFromJson sets this field and localFilePath, from "fileurl" and
     * "filelocal". A message built from a map keeps both null until other code assigns them.
     */
    public String fileUrl = null;
    public String localFilePath = null;
    /**
     * Kept as the string the server sent under "size", not parsed as a number.
     */
    public String fileSize = null;

    /**
     * 初始化。
     */
    public FileMessage() {
        // file message type
        this.msgType = 4;
        this.fileName = null;
        this.fileExtension = null;
        this.fileUrl = null;
        this.localFilePath = null;
        this.fileSize = null;
    }

    /**
     * 消息请求。
     *
     * @param settingid 客服组
     * @param xnserver  用户信息
     * @param timestamp 时间戳
     * @param paramsmap 映射集合
     * @return FileMessage 文件类型
     */
    public static FileMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                            Map<String, String> paramsmap) {

        FileMessage fileMessage = null;

        try {
            fileMessage = new FileMessage();

            // A null or empty map gives null before any field is read.
            if (paramsmap == null || paramsmap.size() <= 0) {
                fileMessage = null;
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return fileMessage;
            }

            // A missing or non-numeric "type" throws here, and the outer catch turns that into a
            // null result.
            int msgType = Integer.valueOf(paramsmap.get("type"));
            // The map's type code for a file is 1, while the message keeps msgType 4 from the
            // constructor; this method never copies the map's code into msgType.
            if (msgType != 1) {
                fileMessage = null;
                Logger.error("createChatTextMessage Failed! type invalid");
                return fileMessage;
            }

            // get field: userid
            fileMessage.userId = settingid;
            // get field: timestamp
            fileMessage.timestamp = timestamp;
            // get field: msgid
            fileMessage.msgId = paramsmap.get("msgid");
            // get field: settingid
            fileMessage.settingId = paramsmap.get("settingid");
            // get field: settingname
            fileMessage.settingName = paramsmap.get("settingname");
            // get field: sessionid
            fileMessage.sessionId = paramsmap.get("sessionid");
            // get field: text
            if (paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0) {
                // A blank or missing "msg" leaves text null, so toJson omits "textmsg".
                fileMessage.text = paramsmap.get("msg");
            }
            // get field: file name
            fileMessage.fileName = paramsmap.get("oldfile");
            // get field: fileExtension
            fileMessage.fileExtension = paramsmap.get("extension");
            // get field: file size
            fileMessage.fileSize = paramsmap.get("size");

            // get user defined
            if (xnserver != null) {
                // user name
                if (xnserver.has("externalname")) {
                    // The name falls back from externalname to nickname to username, each step
                    // taken only while the name so far is null or blank. For example, an empty
                    // externalname and a nickname of "nick" give "nick".
                    fileMessage.userName = xnserver.getString("externalname");
                }
                if (fileMessage.userName == null || fileMessage.userName.trim().length() == 0) {
                    if (xnserver.has("nickname")) {
                        fileMessage.userName = xnserver.getString("nickname");
                    }
                }
                if (fileMessage.userName == null || fileMessage.userName.trim().length() == 0) {
                    if (xnserver.has("username")) {
                        fileMessage.userName = xnserver.getString("username");
                    }
                }
                // user signature
                if (xnserver.has("signature")) {
                    fileMessage.userSignature = xnserver.getString("signature");
                }
                // user icon
                if (xnserver.has("usericon")) {
                    fileMessage.userIcon = xnserver.getString("usericon");
                }
            }

            // set user icon local path
            String iconFileName = System.currentTimeMillis() + "_kf_icon";
            // The icon file name is the part after the last '/', so "a/b/face.png" gives
            // "face.png". With no '/', lastIndexOf returns -1 and the whole string is kept.
            // Without an icon URL, the name is the current time in milliseconds plus "_kf_icon".
            if (fileMessage.userIcon != null && fileMessage.userIcon.trim().length() != 0) {
                int closerPos = fileMessage.userIcon.lastIndexOf("/");
                iconFileName = fileMessage.userIcon.substring(closerPos + 1);
            }

            // The local path is the "xn_pic_dir" setting with the file name appended directly, so
            // the setting must end in a separator for the result to name a file inside that
            // directory.
            fileMessage.userIconLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + iconFileName;

        } catch (Exception e) {

            // Any exception, including one from the user info reads or the settings lookup, drops
            // the whole message to null.
            Logger.error("Exception " + e.toString());
            Logger.error("createChatTextMessage Failed! Exception");
            fileMessage = null;

        }
        return fileMessage;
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
     * @return FileMessage 文件类型
     */
    public static FileMessage createFromJson(String usersendid, String userid, String settingid, String sessionid,
                                             String jsonstring, long timestamp) {

        FileMessage fileMessage = null;

        try {
            // new a message
            fileMessage = new FileMessage();
            // Ids and time come from the arguments, not from the JSON, so the "msgid", "uid",
            // "sessionid" and "settingid" keys that toJson writes are not read back here.
            fileMessage.msgId = usersendid;
            fileMessage.msgType = 4;
            fileMessage.userId = userid;
            fileMessage.settingId = settingid;
            fileMessage.sessionId = sessionid;
            fileMessage.timestamp = timestamp;

            // Because of this separate inner try, a null or unparsable JSON string still returns a
            // message carrying only the ids, type and time. Only a failure outside it yields null.
            try {
                JSONObject secondobj = new JSONObject(jsonstring);

                // get sendstatus field
                if (secondobj.has("sendstatus")) {
                    // Each key is read only when present, so absent keys leave the constructor's
                    // null or 0 defaults.
                    fileMessage.sendStatus = secondobj.getInt("sendstatus");
                }

                // get settingname field
                if (secondobj.has("settingname")) {
                    fileMessage.settingName = secondobj.getString("settingname");
                }

                // get settingicon field
                if (secondobj.has("settingicon")) {
                    fileMessage.settingIcon = secondobj.getString("settingicon");
                }

                // get textmsg field
                if (secondobj.has("textmsg")) {
                    fileMessage.text = secondobj.getString("textmsg");
                }

                // get file filename
                if (secondobj.has("filename")) {
                    fileMessage.fileName = secondobj.getString("filename");
                }

                // get file filetype
                if (secondobj.has("filetype")) {
                    fileMessage.fileExtension = secondobj.getString("filetype");
                }

                // get file filelocal
                if (secondobj.has("filelocal")) {
                    fileMessage.localFilePath = secondobj.getString("filelocal");
                }

                // get file fileurl
                if (secondobj.has("fileurl")) {
                    fileMessage.fileUrl = secondobj.getString("fileurl");
                }

                // get file filesize
                if (secondobj.has("filesize")) {
                    fileMessage.fileSize = secondobj.getString("filesize");
                }

                // get user name
                if (secondobj.has("uname")) {
                    fileMessage.userName = secondobj.getString("uname");
                }

                // get user icon local
                if (secondobj.has("uiconlocal")) {
                    fileMessage.userIconLocal = secondobj.getString("uiconlocal");
                }

                // get user icon url
                if (secondobj.has("uicon")) {
                    fileMessage.userIcon = secondobj.getString("uicon");
                }

                // get user signature
                if (secondobj.has("usignature")) {
                    fileMessage.userSignature = secondobj.getString("usignature");
                }

            } catch (Exception e) {
                Logger.error("Exception " + e.toString());
            }

        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            fileMessage = null;
        }

        return fileMessage;
    }

    /**
     * Serializes the base fields and the file fields into one JSON object. org.json drops a key
     * whose value is null, so fields still null are simply absent, which is why createFromJson
     * guards each read with has().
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

            // file name
            jsonObject.put("filename", this.fileName);

            // file fileExtension
            jsonObject.put("filetype", this.fileExtension);

            // file url
            jsonObject.put("fileurl", this.fileUrl);

            // file local
            jsonObject.put("filelocal", this.localFilePath);

            // file size
            jsonObject.put("filesize", this.fileSize);

            // Any failure is logged and null is returned, so callers must check for a null string.
            jsonstring = jsonObject.toString();

        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            jsonstring = null;
        }

        return jsonstring;
    }

}
