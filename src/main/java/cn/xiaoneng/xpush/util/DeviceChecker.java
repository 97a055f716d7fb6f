/*
 * Reports whether Build has a public hasSmartBar method. getMethod throws when the method is
 * absent, so false comes from the catch.
 */
package cn.xiaoneng.xpush.util;

import android.os.Build;

public final class DeviceChecker {
	public static boolean isSmartBarDevice() {
		try {
			return Build.class.getMethod("hasSmartBar") != null;
		} catch (Exception e) {
			return false;
		}
	}
}
