/*
 * getInstance creates the one instance on first call; synchronized, so concurrent first callers
 * share it.
 */
package cn.xiaoneng.util;

/**
 * The app-wide PeriodicRunner.
 */
public class TimerScheduler extends PeriodicRunner
{

	private static TimerScheduler instance;

	public static synchronized TimerScheduler getInstance()
	{
		if (instance == null)
		{
			instance = new TimerScheduler();
		}
		return instance;
	}
}
