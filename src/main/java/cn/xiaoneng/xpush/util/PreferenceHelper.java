/*
 * Typed get and put wrappers over a PrefsStore named "xpush", which the notification, channel and
 * user-right code read from and write to. Each call builds a fresh PrefsStore, and no instance is
 * kept between calls.
 */
package cn.xiaoneng.xpush.util;

import android.content.Context;

import cn.xiaoneng.util.PrefsStore;

public class PreferenceHelper {

	public static void putString(Context context, String key, String value) {
		// Every method passes the same store name, so all of them address the same "xpush" store.
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		prefsStore.put(key, value);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		prefsStore.put(key, value);
	}

	public static void putInt(Context context, String key, int value) {
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		prefsStore.put(key, value);
	}

	public static String getString(Context context, String key, String defaultValue) {
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		return prefsStore.get(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		return prefsStore.get(key, defaultValue);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		PrefsStore prefsStore = new PrefsStore(context, "xpush");
		return prefsStore.get(key, defaultValue);
	}

}
