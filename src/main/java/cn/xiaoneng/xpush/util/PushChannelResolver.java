/*
 * Picks the push channel for this device. SmartBar devices use ANDROID. Otherwise the
 * ro.com.google.clientidbase system property is read, and Huawei or Xiaomi is chosen only when the
 * property matches, that vendor's enable flag is stored as true, and a non-blank app id is stored.
 * Every other path, and any exception, yields ANDROID.
 */
package cn.xiaoneng.xpush.util;

import android.content.Context;

import cn.xiaoneng.xpush.XPushManager;

public class PushChannelResolver {

	public static PushChannel resolveChannel(Context context) {
		try {
			if (DeviceChecker.isSmartBarDevice()) {
				return PushChannel.ANDROID;
			} else {
				String base = SystemPropertyReader.getSystemProperty(context,
						"ro.com.google.clientidbase", "android");
				if (null != base) {
					if (base.equals("android-huawei")) {
						if (PreferenceHelper.getBoolean(context,
								"enableHuaweiPush", false)) {
							// The static app id is overwritten as a side effect even when it turns
							// out blank and ANDROID is returned.
							XPushManager.huaweiAppId = PreferenceHelper
									.getString(context, "huaweiappId",
											null);
							// trim() makes whitespace-only ids count as missing, so "  " returns
							// ANDROID.
							if (XPushManager.huaweiAppId == null
									|| XPushManager.huaweiAppId.trim()
											.length() == 0) {
								return PushChannel.ANDROID;
							} else {
								return PushChannel.THIRD_HUAWEI;
							}
						} else {
							return PushChannel.ANDROID;
						}
					} else if (base.equals("android-xiaomi")) {
						if (PreferenceHelper.getBoolean(context,
								"enableXiaomiPush", false)) {
							XPushManager.xiaomiAppId = PreferenceHelper
									.getString(context,
											"xiaomiappId",
											null);
							if (XPushManager.xiaomiAppId == null
									|| XPushManager.xiaomiAppId.trim()
											.length() == 0) {
								return PushChannel.ANDROID;
							} else {
								return PushChannel.THIRD_XIAOMI;
							}
						} else {
							return PushChannel.ANDROID;
						}
					} else {
						return PushChannel.ANDROID;
					}
				} else {
					return PushChannel.ANDROID;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return PushChannel.ANDROID;
		}

	}

}
