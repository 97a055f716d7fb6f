package cn.xiaoneng.util;

import android.util.Log;

/**
 * Log output of the whole app under one tag. The parts of a message are joined with spaces, so
 * callers may pass a label and its values as separate arguments. setEnabled(false) silences
 * everything but errors.
 */
public class Logger
{

	private static final String TAG = "xiaoneng";
	private static boolean enabled = true;

	/**
	 * Always 0: switching the log can't fail.
	 */
	public static int setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
		return 0;
	}

	public static void log(String... parts)
	{
		if (enabled)
		{
			Log.i(TAG, join(parts));
		}
	}

	public static void info(String... parts)
	{
		if (enabled)
		{
			Log.i(TAG, join(parts));
		}
	}

	public static void debug(String... parts)
	{
		if (enabled)
		{
			Log.d(TAG, join(parts));
		}
	}

	public static void warn(String... parts)
	{
		if (enabled)
		{
			Log.w(TAG, join(parts));
		}
	}

	public static void error(String... parts)
	{
		Log.e(TAG, join(parts));
	}

	public static void logError(String... parts)
	{
		Log.e(TAG, join(parts));
	}

	/**
	 * The first part is the tag, the rest the message.
	 */
	public static void logWithTag(String tag, String... parts)
	{
		if (enabled)
		{
			Log.i(tag, join(parts));
		}
	}

	public static void errorWithTag(String tag, String... parts)
	{
		Log.e(tag, join(parts));
	}

	private static String join(String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(part);
		}
		return sb.toString();
	}
}
