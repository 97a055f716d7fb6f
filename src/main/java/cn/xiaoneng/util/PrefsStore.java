package cn.xiaoneng.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file. put and putString, get and getString, contains and exists are
 * the same operations under the names their callers use. getString of a missing key gives null.
 */
public class PrefsStore
{

	private final SharedPreferences prefs;

	public PrefsStore(Context context, String name)
	{
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void put(String key, String value)
	{
		prefs.edit().putString(key, value).commit();
	}

	public void put(String key, boolean value)
	{
		prefs.edit().putBoolean(key, value).commit();
	}

	public void put(String key, int value)
	{
		prefs.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value)
	{
		put(key, value);
	}

	public String get(String key, String defaultValue)
	{
		return prefs.getString(key, defaultValue);
	}

	public boolean get(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}

	public int get(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	public String getString(String key)
	{
		return prefs.getString(key, null);
	}

	public boolean contains(String key)
	{
		return prefs.contains(key);
	}

	public boolean exists(String key)
	{
		return contains(key);
	}

	/**
	 * True when the named file holds at least one value.
	 */
	public boolean isAvailable(Context context, String name)
	{
		return !context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty();
	}

	public void remove(String key)
	{
		prefs.edit().remove(key).commit();
	}
}
