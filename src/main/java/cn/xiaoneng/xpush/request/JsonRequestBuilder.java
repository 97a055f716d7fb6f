/*
 * Serialises calls to the push server as JSON text of the form {"method": name, "params": [...]}.
 * The parameters are positional, so their order in the array is the contract. For example,
 * buildRemoteKeepAliveRequest("a", "u") gives {"method":"remoteKeepAlive","params":["a","u"]}.
 */
package cn.xiaoneng.xpush.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestBuilder {
	public static String buildRoomConnectRequest(String appId, String userName,
			long rightExpirationTime, long clientExpirationTime, String clientId) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("method", "roomConnect");
			JSONArray array = new JSONArray();
			array.put(appId);
			array.put(userName);
			// Both expiration times are put as JSON numbers, not strings.
			array.put(rightExpirationTime);
			array.put(clientExpirationTime);
			array.put(clientId);
			object.put("params", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// object is assigned before any put can throw, so it is never null here.
		return object.toString();
	}

	public static String buildRemoteKeepAliveRequest(String appId,
			String userName) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("method", "remoteKeepAlive");
			JSONArray array = new JSONArray();
			array.put(appId);
			array.put(userName);
			object.put("params", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public static String buildClearUnReadMsgCountRequest(String appId,
			String userName, String settingId) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("method", "clearSettingUnReadMsgCount");
			JSONArray array = new JSONArray();
			array.put(appId);
			array.put(userName);
			array.put(settingId);
			object.put("params", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}


	public static String buildParamsRequest(String xname, String data) {
		JSONObject paramsRequestObject = new JSONObject();
		try {
			// This request carries an empty method name, and only the two params identify it.
			paramsRequestObject.put("method", "");
			JSONArray params = new JSONArray();
			params.put(xname);
			params.put(data);
			paramsRequestObject.put("params", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramsRequestObject.toString();
	}


}
