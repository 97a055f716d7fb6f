/*
 * Stores per-user right flags and timestamps in the "xpush" preferences, with keys built from
 * XPushManager.userId plus a suffix. When xpushEnabled is false, writes do nothing and reads give
 * false or "0".
 */
package cn.xiaoneng.xpush.util;

import android.content.Context;

import cn.xiaoneng.util.Logger;
import cn.xiaoneng.xpush.XPushManager;

public class UserRightManager {
	public static void refreshExpirationTime(Context context) {
		if (XPushManager.xpushEnabled) {
			// For userId "u1" this writes key "u1_expirationTime" with the current epoch
			// milliseconds as a string.
			PreferenceHelper.putString(context, XPushManager.userId + "_expirationTime", String.valueOf(System.currentTimeMillis()));
		}
	}

	public static String getExpirationTime(Context context) {
		if (!XPushManager.xpushEnabled) {
			return "0";
		}
		// "0" is returned when nothing has been stored yet for this user.
		return PreferenceHelper.getString(context, XPushManager.userId + "_expirationTime", "0");
	}
	public static void setUserRight(Context context, boolean flag) {
		if (XPushManager.xpushEnabled) {
			String u1 = XPushManager.userId + "_rightStatus";
            Logger.log("XPush", "changeUserRight 1=" + u1 + ",giveRight=" + flag);
            PreferenceHelper.putBoolean(context, u1, flag);
            // Granting the right also stamps the current time. Revoking it leaves the last stamp
            // in place.
            if (flag) {
            	refreshExpirationTime(context);
            }
		}
	}


	/**
	 * The stored flag defaults to false, and an exception inside this method also gives false.
	 */
	private static boolean checkUserRight(Context context) {
		try {
			if (XPushManager.xpushEnabled) {
	            String u1 = XPushManager.userId + "_rightStatus";
                Logger.log("XPush", "checkUserRight 1=" + u1);
	            return PreferenceHelper.getBoolean(context, u1, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean hasUserRight(Context context) {
		try {
			if (!XPushManager.xpushEnabled) {
				return false;
			}
			if (checkUserRight(context)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// An exception in this method returns true, unlike the false that checkUserRight gives
			// for its own exceptions.
			return true;
		}
	}
}
