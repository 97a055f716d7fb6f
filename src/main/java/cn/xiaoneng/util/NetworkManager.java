/*
 * A lazily created singleton whose request methods pass the url and callback on to HttpFetcher's
 * shared instance.
 */
package cn.xiaoneng.util;

import android.os.Handler;

import cn.xiaoneng.task.HttpFetcher;

/**
 * GET requests on the shared pool; the result reaches the callback's Handler.
 */
public class NetworkManager
{

	private static NetworkManager instance;

	/**
	 * Synchronized, so concurrent first calls make one instance.
	 */
	public static synchronized NetworkManager getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkManager();
		}
		return instance;
	}

	public void request(TrackingCallback callback, String url, Handler handler)
	{
		HttpFetcher.getInstance().request(url, 0, callback);
	}

	public void request(TrackingCallback callback, String url, Handler handler, Object extra)
	{
		request(callback, url, handler);
	}
}
