package cn.xiaoneng.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool for background work such as HTTP requests and database writes.
 */
public class ThreadPoolManager
{

	private static ThreadPoolManager instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized ThreadPoolManager getInstance()
	{
		if (instance == null)
		{
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	public ExecutorService getExecutor()
	{
		return executor;
	}
}
