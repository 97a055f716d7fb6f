package cn.xiaoneng.util;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import cn.xiaoneng.task.HttpCallback;

/**
 * Hands an HTTP result to a Handler: what 10 with the body, what 50 when the server answered
 * with another status or the request failed (status -1).
 */
public class TrackingCallback implements HttpCallback
{

	private final Handler handler;

	public TrackingCallback(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onResponse(int code, int httpStatus, String body, InputStream in)
	{
		Message msg = handler.obtainMessage(code == 10 ? 10 : 50, code == 10 ? body : "" + httpStatus);
		handler.sendMessage(msg);
	}

	@Override
	public void onTick(int count)
	{
	}
}
