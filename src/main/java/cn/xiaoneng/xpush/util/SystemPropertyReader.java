/*
 * Reads an Android system property by reflection on the hidden
 * android.os.SystemProperties.get(String, String). If the class or method is missing, or the call
 * fails, defaultValue is returned instead.
 */
package cn.xiaoneng.xpush.util;

import java.lang.reflect.Method;

import android.content.Context;

public class SystemPropertyReader {
	/**
	 * 获取系统属性
	 */
	public static String getSystemProperty(Context context, String key,
			String defaultValue) {
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings({ "unchecked" })
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get",
					new Class[] { String.class, String.class });
			Object[] params = new Object[2];
			params[0] = new String(key);
			// A null defaultValue makes this throw NullPointerException, which the general catch
			// turns into a null return.
			params[1] = new String(defaultValue);
			// get is static, so the receiver passed to invoke is ignored.
			String paramsString = (String) get.invoke(SystemProperties, params);
			return paramsString;
		} catch (IllegalArgumentException iAE) {
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
