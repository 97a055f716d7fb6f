// Stand-in for the Pgyer update SDK: there is no update server, so every check answers, on the
// main thread as the real check does, that there is no update.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager
{
	public static void register(Activity activity, final UpdateManagerListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onNoUpdateAvailable();
			}
		});
	}
}
