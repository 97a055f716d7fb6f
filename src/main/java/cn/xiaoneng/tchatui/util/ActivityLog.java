package cn.xiaoneng.tchatui.util;

import cn.xiaoneng.util.Logger;

/**
 * The trace of what the user does on the screens (taps, screens opened), under its own log tag.
 */
public class ActivityLog
{

	public static void log(String... parts)
	{
		Logger.logWithTag("ActivityLog", parts);
	}
}
