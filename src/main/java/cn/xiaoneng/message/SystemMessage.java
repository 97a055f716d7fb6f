/*
 * Holds system chat messages of type 5, built from a server parameter map, and turns them into
 * display text or a link URL. createFromMap checks the outer type. It then uses the inner
 * "msgtype" to choose a subtype and, for evaluation results, reads the score, problem and proposal
 * from a positional JSON array. getDisplayText maps the subtype to a string from StringCache,
 * building the evaluation summary from the fields createFromMap filled. buildGoodsUrl uses
 * linkType to return either the stored chat URL or a URL built from the site, item and user ids.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.StringCache;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessage extends BaseMessage {


    /**
     * Defaults to -1. For subtype 56, getDisplayText shows the invitation text unless this value
     * is 0.
     */
    public int invitationStatus = -1;
    public String consultationTitle = null;
    public String consultationSummary = null;
    /**
     * Read by buildGoodsUrl: 2 returns chatUrl, 1 builds a URL from itemId, and any other value
     * gives null.
     */
    public int linkType = 0;
    public String itemId = null;
    public String itemParam = null;
    public String chatUrl = null;
    public String goodsName = null;
    public String sellerName = null;
    public String shopUrl = null;
    public String sellerIcon = null;
    public int pageIndex = 0;

    //-----自定义评价-----
    public int evaluateType = -1;
    public int rating = 0;
    public String remark = null;
    public boolean isResolved = false;
    public String reason = "";
    public String evaluateNote = "";
    public String evaluateResult = "";
    public boolean isClosed = false;
    /**
     * 详情。
     */
    public String detail = "";
    /**
     * 补充。
     */
    public String extra = "";
    /**
     * Score taken from the first entry of the "evaluate" array; getDisplayText passes it to
     * ChatUtils.getEvaluationText.
     */
    public int evaluateScore = 5;
    /**
     * Stays -1 unless a "problem" entry sets it; a "proposal" entry resets it to -1, and a problem
     * without an int value gives 0.
     */
    public int problemId = -1;
    public String proposal = "";
    public String comment = "";

    public SystemMessage() {

    }

    /**
     * 创建，来自映射。
     *
     * @param settingid 客服组ID
     * @param xnserver  用户信息
     * @param timestamp 时间戳
     * @param paramsmap 参数映射
     * @return SystemMessage 系统消息
     */
    public static SystemMessage createFromMap(String settingid, JSONObject xnserver, long timestamp,
                                              Map<String, String> paramsmap) {
        SystemMessage sysMsg;

        try {
            sysMsg = new SystemMessage();

            // A null or empty map yields null before any field is read.
            if (paramsmap == null || paramsmap.size() <= 0) {
                sysMsg = null;
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return sysMsg;
            }

            // A missing or non-numeric "type" throws; the catch prints the trace and returns null.
            int msgType = Integer.valueOf(paramsmap.get("type"));
            // system message type
            if (msgType != 5) {
                sysMsg = null;
                Logger.error("createChatTextMessage Failed! type invalid");
                return sysMsg;
            }
            // get field: userid
            sysMsg.userId = settingid;
            // get field: timestamp
            sysMsg.timestamp = timestamp;
            // get field: msgType
            sysMsg.msgType = msgType;
            // get field: msgid
            sysMsg.msgId = paramsmap.get("msgid");
            // get field: settingid
            sysMsg.settingId = paramsmap.get("settingid");
            // get field: settingname
            sysMsg.settingName = paramsmap.get("settingname");
            // get field: sessionid
            sysMsg.sessionId = paramsmap.get("sessionid");
            // get field: text
            sysMsg.text = paramsmap.get("msg");


            // "msgtype" is a second, inner type and is required. 3, an evaluation result, sets
            // subType 511 and 51, an evaluation request, 517 (the evaluation form); other values
            // leave subType at 0.
            int type = Integer.valueOf(paramsmap.get("msgtype"));
            if (type == 3) {
                // evaluation result
                sysMsg.subType = 511;

                // Keys are read only when present, so an evaluation without "result" keeps
                // evaluateResult at "".
                if (paramsmap.containsKey("result")) {
                    sysMsg.evaluateResult = paramsmap.get("result");
                }
                if (paramsmap.containsKey("evaluate")) {
                    String eJson = paramsmap.get("evaluate");
                    Logger.error("MSG_TYPE_SYSTEM_EVALUATE=" + eJson);
                    // "evaluate" is a JSON array read by position: entry 0 holds the score, entry
                    // 1 a problem or a proposal, and entry 2 more proposal text. For
                    // [{"value":{"value":4}},{"name":"problem","value":{"value":2}},{"value":"slow"}]
                    // this gives score 4, problemId 2 and proposal "slow". Malformed JSON, or an
                    // entry 0 without a "value" object, throws and the whole message becomes null.
                    JSONArray eArr = new JSONArray(eJson);
                    if (eArr.length() > 0) {
                        JSONObject value = eArr.getJSONObject(0).getJSONObject("value");
                        sysMsg.evaluateScore = value.getInt("value");
                    }
                    if (eArr.length() > 1) {
                        JSONObject item = eArr.getJSONObject(1);
                        if ("proposal".equals(item.optString("name"))) {
                            sysMsg.problemId = -1;
                            sysMsg.proposal = item.optString("value");
                        }
                        if ("problem".equals(item.optString("name"))) {
                            JSONObject value = item.getJSONObject("value");
                            sysMsg.problemId = value.optInt("value");
                        }
                    }
                    if (eArr.length() > 2) {
                        JSONObject text = eArr.getJSONObject(2);
                        // A third entry replaces any proposal taken from the second.
                        sysMsg.proposal = text.optString("value");
                    }
                }
            } else if (type == 51) {
                // No further fields are read for this subtype.
                sysMsg.subType = 517;
            }

            // get user defined
            if (xnserver != null) {
                // get user name
                if (xnserver.has("externalname")) {
                    sysMsg.userName = xnserver.getString("externalname");
                }
                // The name falls back from externalname to nickname to username, each step taken
                // only while the name so far is null or blank.
                if (sysMsg.userName == null || sysMsg.userName.trim().length() == 0) {
                    if (xnserver.has("nickname")) {
                        sysMsg.userName = xnserver.getString("nickname");
                    }
                }
                if (sysMsg.userName == null || sysMsg.userName.trim().length() == 0) {
                    if (xnserver.has("username")) {
                        sysMsg.userName = xnserver.getString("username");
                    }
                }
                // get user signature
                if (xnserver.has("signature")) {
                    sysMsg.userSignature = xnserver.getString("signature");
                }
                // get user icon
                if (xnserver.has("usericon")) {
                    sysMsg.userIcon = xnserver.getString("usericon");
                }
            }

            // set user icon local path
            String iconFileName = System.currentTimeMillis() + "_kf_icon";
            if (sysMsg.userIcon != null && sysMsg.userIcon.trim().length() != 0) {
                int closerPos = sysMsg.userIcon.lastIndexOf("/");
                iconFileName = sysMsg.userIcon.substring(closerPos + 1);
            }

            // The icon path is the "xn_pic_dir" setting followed by the text after the last '/' of
            // the icon URL, or by the current milliseconds plus "_kf_icon" when there is no URL.
            sysMsg.userIconLocal = SessionManager.getInstance().getSettings().get("xn_pic_dir") + iconFileName;


        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("createChatTextMessage Failed! Exception");
            sysMsg = null;
        }
        return sysMsg;
    }

    /**
     * 构建商品网址。
     *
     * @param usertypeStr 用户类型
     * @param siteurl     网址
     * @param itemparam   参数
     * @return String 商品网址
     */
    public String buildGoodsUrl(String usertypeStr, String siteurl, String itemparam) {
        String url = null;

        try {
            // A blank site URL gives null even for linkType 2, which does not otherwise use it.
            if (siteurl == null || siteurl.trim().length() == 0) {
                return url;
            }

            // chat link
            if (this.linkType == 2) {
                if (this.chatUrl == null || this.chatUrl.trim().length() == 0) {
                    return null;
                }

                url = this.chatUrl;
            }

            // goods link
            if (this.linkType == 1) {
                if (this.itemId == null || this.itemId.trim().length() == 0) {
                    return null;
                }
                // Built by plain concatenation. With siteurl "S", siteId "A", itemId "9",
                // itemparam "p", seller id "B" and userId "U", the result is
                // "S/goodsinfo/api.php?siteid=A&itemid=9&itemparam=p&sellerid=B&user_id=U&type=2".
                url = siteurl + "/goodsinfo/api.php?siteid=" + SessionManager.getInstance().siteId + "&itemid=" + this.itemId
                        + "&itemparam=" + itemparam + "&sellerid=" + ChatUtils.getSiteId(usertypeStr)
                        + "&user_id=" + SessionManager.getInstance().userId + "&type=2";

            }
        } catch (Exception e) {
            Logger.errorWithTag("Exception ", e.toString());
            return null;
        }

        return url;
    }

    /**
     * 获取显示文字。
     *
     * @return String 文字
     */
    public String getDisplayText() {
        String retstring = "";

        try {
            if (this.subType == 57) {
            }

            // Subtypes 50, 51 and 53 map straight to cached strings.
            if (this.subType == 50) {
                retstring = StringCache.strings.get("xnchatcore_systemmsg_request_evaluate_not_send");
            } else if (this.subType == 51) {
                retstring = StringCache.strings.get("xnchatcore_systemmsg_request_evaluate");
            } else if (this.subType == 53) {
                retstring = StringCache.strings.get("xnchatcore_systemmsg_evaluate");
            } else if (this.subType == 511) {
                // evaluation result text
                String problem = ChatUtils.getSolutionText(problemId);
                String pre = "";
                // pre and pro stay empty unless there is a problem text or a non-blank proposal.
                if (problem != null && problem.trim().length() != 0) {
                    pre = problem + ";";
                }
                String pro = StringCache.strings.get("xnchatcore_systemmsg_request_evaluate_response_1") + proposal;
                if (proposal == null || proposal.trim().length() == 0) {
                    pro = "";
                }
                String result = StringCache.strings.get("xnchatcore_systemmsg_request_evaluate_response_2");

                // With neither part present, the text is the response_2 prefix plus
                // evaluateResult. Otherwise it is the prefix, the score text, ";" and the parts;
                // for example, prefix + score text + ";" + problem + ";" when only a problem is
                // known.
                if (pre.isEmpty()
                        && pro.isEmpty()) {
                    retstring = result + evaluateResult;
                } else {
                    retstring = result + ChatUtils.getEvaluationText(evaluateScore) + ";" + pre + pro;
                }

            } else if (this.subType == 56) {
                // invitation: hidden in this mode
                if (SessionManager.getInstance().config != null && SessionManager.getInstance().config.mode == 2) {
                    // Config mode 2 hides invitations entirely.
                    retstring = "";
                } else {
                    retstring = invitationStatus == 0 ? "" : StringCache.strings.get("xnchatcore_systemmsg_invitation_response");
                }
            } else if (this.subType == 55) {
            } else if (this.subType == 515) {
                // The summary is appended as is, so a null summary reads as "null".
                retstring = StringCache.strings.get("xnchatcore_systemmsg_consultation_sum_1") + consultationSummary;
            } else {
                // Other subtypes, including 517 set by createFromMap, show no text.
                retstring = "";
            }

        } catch (Exception e) {
            // Any exception gives an empty string rather than propagating.
            e.printStackTrace();
            retstring = "";
        }

        return retstring;
    }

}
