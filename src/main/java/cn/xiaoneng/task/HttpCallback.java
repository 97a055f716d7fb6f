package cn.xiaoneng.task;

import java.io.InputStream;

/**
 * Receives HttpFetcher's results and TimerExecutor's ticks.
 */
public interface HttpCallback
{

	/**
	 * code 10: status 200 with the body as text, or as a stream when one was asked for; code 20:
	 * any other status, or status -1 when the request failed.
	 */
	void onResponse(int code, int httpStatus, String body, InputStream in);

	void onTick(int count);
}
