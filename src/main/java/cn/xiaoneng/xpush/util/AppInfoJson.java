/*
 * Builds JSON objects describing the app for push registration, each from a different set of
 * fields. Any null argument is left out of the object entirely rather than stored as JSON null. If
 * building fails, each method returns null instead of a partial object.
 */
package cn.xiaoneng.xpush.util;

import org.json.JSONObject;

public class AppInfoJson {
	public static JSONObject buildAppInfo(String appPackageName,
			String appSecret, String titleAppName, String intentUri) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			if (appPackageName != null) {
				jsonObject.put("appPackageName", appPackageName);
			}
			if (appSecret != null) {
				jsonObject.put("appSecret", appSecret);
			}
			if (titleAppName != null) {
				jsonObject.put("titleAppName", titleAppName);
			}
			if (intentUri != null) {
				jsonObject.put("intentUri", intentUri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}

	/**
	 * Same shape as buildAppInfo, but the app is identified by appId and appKey instead of a
	 * package name and secret.
	 */
	public static JSONObject buildAppKeyInfo(String appId, String appKey,
			String titleAppName, String intentUri) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			if (appId != null) {
				jsonObject.put("appId", appId);
			}
			if (appKey != null) {
				jsonObject.put("appKey", appKey);
			}
			if (titleAppName != null) {
				jsonObject.put("titleAppName", titleAppName);
			}
			if (intentUri != null) {
				jsonObject.put("intentUri", intentUri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}


	/**
	 * This variant adds the package and a target activity name, and it has no intentUri.
	 */
	public static JSONObject buildAppInfoWithActivity(String appPackage, String appKey, String appSecret, String titleAppName, String activity) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			if (appPackage != null) {
				jsonObject.put("appPackageName", appPackage);
			}
			if (appKey != null) {
				jsonObject.put("appKey", appKey);
			}
			if (appSecret != null) {
				// Here the appSecret argument is stored under "appMasterSecret", not under the
				// "appSecret" key that buildAppInfo uses.
				jsonObject.put("appMasterSecret", appSecret);
			}
			if (titleAppName != null) {
				jsonObject.put("titleAppName", titleAppName);
			}
			if (activity != null) {
				jsonObject.put("activity", activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}

}
