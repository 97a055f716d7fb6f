/*
 * Serializes a LoginUser into the nested JSON string that JsonParser.parseLoginUser reads back.
 * toJsonString wraps the object from toJsonObject under the user's userId. toJsonObject collects
 * the nine server fields into a map that serverMapToJson turns into the nested "server" object. A
 * JSONException is printed, and the object built so far is returned.
 */
package cn.xiaoneng.t2d.json;

import cn.xiaoneng.t2d.user.LoginUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写入工具类
 */

public class LoginJsonWriter {

	public LoginJsonWriter() {}

	/**
	 * Wraps the user object under its userId key, as {userId: {...}}. parseLoginUser looks
	 * that entry up by its userId argument, so the two must match. If the put fails, the empty
	 * outer object is still returned as "{}".
	 */
	public static String toJsonString(LoginUser user) {
		
		if (user == null) {
			return null;
		}
		
		String resultStr = null;
		JSONObject userObject = toJsonObject(user);
		
		if (userObject != null) {
			
			JSONObject resultObject = new JSONObject();
			
			try {
				resultObject.put(user.userId, userObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			resultStr =resultObject.toString();
		}
					
		return resultStr;
	}

	public static JSONObject toJsonObject(LoginUser user) {
		
		if (user == null) {
			return null;
		}
		
		JSONObject resultObject = null;
		
		// All nine keys are put even when their value is null, so the map is never empty here.
		// JSONObject.put then drops a null address, but parseLoginUser needs the first seven keys
		// present and reads only the two xpush keys with optString.
		HashMap<String, String> serverMap = new HashMap<String, String>();
		serverMap.put("t2dserver", user.serverAddress);
		serverMap.put("tchatserver", user.tchatServer);
		serverMap.put("crmserver", user.crmServer);
		serverMap.put("managerserver", user.manageServer);
		serverMap.put("fileserver", user.fileServer);
		serverMap.put("trailserver", user.trailServer);
		serverMap.put("t2dstatus", user.t2dStatus);
		serverMap.put("xpushimserver", user.xpushImServer);
		serverMap.put("xpushthirdpushserver", user.xpushThirdPushServer);
		
		JSONObject serverObject = serverMapToJson(serverMap);
		
		resultObject = new JSONObject();
		
		try {
			// siteid and isremember are written, but parseLoginUser does not read them.
			resultObject.put("siteid", user.siteId);
			resultObject.put("pureuserid", user.pureUserId);
			resultObject.put("pwd", user.password);
			resultObject.put("isremember", user.remember);
			//------------各参数须保证非空，空值处理----------
			
			if (user.userIcon != null && user.userIcon.trim().length() > 0) {
				resultObject.put("usericon", user.userIcon);
			}
			else {
				resultObject.put("usericon", "");
			}
			
			if (user.userToken != null && user.userToken.trim().length() > 0) {
				resultObject.put("usertoken", user.userToken);
			}
			else {
				resultObject.put("usertoken", "");
			}
			
			resultObject.put("logintime", user.loginTime);
			
			if (serverObject != null) {
				resultObject.put("server", serverObject);
			}
			else {
				resultObject.put("server", "");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        return resultObject;
	}
	
	public static JSONObject serverMapToJson(HashMap<String, String> map) {
		
		// A null or empty map gives null, which toJsonObject stores as a "" server that
		// parseLoginUser skips. Map keys other than the nine known names are ignored.
		if (map == null || map.size() == 0) {
			return null;
		}
		
		JSONObject json = null;
		
		json = new JSONObject();
		
		try {
			json.put("t2dserver", map.get("t2dserver"));
			json.put("tchatserver", map.get("tchatserver"));
			json.put("crmserver", map.get("crmserver"));
			json.put("managerserver", map.get("managerserver"));
			json.put("fileserver", map.get("fileserver"));
			json.put("trailserver", map.get("trailserver"));
			json.put("t2dstatus", map.get("t2dstatus"));
			
			json.put("xpushimserver", map.get("xpushimserver"));
			json.put("xpushthirdpushserver", map.get("xpushthirdpushserver"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
