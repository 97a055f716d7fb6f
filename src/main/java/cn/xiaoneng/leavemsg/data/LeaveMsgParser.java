/*
 * Turns a leave-message list response into LeaveMsg objects and distributes them into
 * caller-supplied lists. The entities for <, > and & are decoded before JSON parsing. Each entry
 * goes into the full list and into either the unhandled or the handled list, chosen by its isread
 * field. Returns the full list, or null when result is not 1 or the JSON fails to parse.
 */
package cn.xiaoneng.leavemsg.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.xiaoneng.leavemsg.LeaveMsg;

public class LeaveMsgParser {

	public static List<LeaveMsg> parse(String msg, List<LeaveMsg> list, List<LeaveMsg> list_nohandled, List<LeaveMsg> list_handled) {
		JSONObject jsonObject = null;
		try {
			// &amp; is decoded last so that "&amp;lt;" ends up as "&lt;", not "<".
			msg = msg.replaceAll("&lt;", "<");
			msg = msg.replaceAll("&gt;", ">");
			msg = msg.replaceAll("&amp;", "&");
			jsonObject = new JSONObject(msg);

			int result = jsonObject.optInt("result", 0);
			// Only result 1 is parsed, and a missing result counts as 0.
			if (result == 1) { //解析
				JSONArray jsonArray = jsonObject.optJSONArray("return");
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					// A key that is absent becomes an empty string here.
					String msgid = jsonObject.optString("msgid", "");
					String phone = jsonObject.optString("phone", "");
					String message = jsonObject.optString("message", "");
					String username = jsonObject.optString("username", "");
					String time = jsonObject.optString("time", "");
					String email = jsonObject.optString("email", "");
					String isread = jsonObject.optString("isread", "");
					String deal = jsonObject.optString("deal", "");
					String country = jsonObject.optString("country", "");
					String province = jsonObject.optString("province", "");
					String city = jsonObject.optString("city", "");
					String pageURL = jsonObject.optString("pageurl", "");
					String kfId = jsonObject.optString("kfid", "");
					String userId = jsonObject.optString("userid", "");
					String handleTime = jsonObject.optString("handletime", "");
					LeaveMsg leaveMsg = new LeaveMsg(msgid, phone, message, username, email, isread, deal, country, province, city, pageURL, kfId, userId, handleTime);
					leaveMsg.setTime(time);
					leaveMsg.setDealContent(jsonObject.optString("dealcontent", ""));
					if (list != null)
						list.add(leaveMsg);
					// The split uses isread, not deal: "0" means unhandled, and any other value,
					// including "", means handled.
					if ("0".equals(isread)) {//未处理留言
						if (list_nohandled != null)
							list_nohandled.add(leaveMsg);
					} else { //已处理留言
						if (list_handled != null)
							list_handled.add(leaveMsg);
					}
				}
			} else {
				list = null;
			}
		} catch (JSONException e) {
			// On a JSON error partway through the loop, entries already added to the caller's
			// lists stay there; only the return value becomes null.
			list = null;
			e.printStackTrace();
		}
		return list;
	}
}
