// Stand-in for the Umeng push SDK's PushAgent: no network and no keys, so registration always
// fails and no push arrives through it.
package com.umeng.message;

import android.content.Context;

public class PushAgent
{
	private static PushAgent instance;
	private Class<?> pushIntentServiceClass;

	public static synchronized PushAgent getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new PushAgent();
		}
		return instance;
	}

	public void register(IUmengRegisterCallback callback)
	{
		if (callback != null)
		{
			callback.onFailure("-1", "push service not available");
		}
	}

	public void setPushIntentServiceClass(Class<? extends android.app.Service> serviceClass)
	{
		pushIntentServiceClass = serviceClass;
	}
}
