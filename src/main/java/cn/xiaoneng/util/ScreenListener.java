/*
 * Forwards the system's screen-off, screen-on and user-present broadcasts to one
 * ScreenStateListener through a receiver registered at runtime on the given Context. The receiver
 * reads the listener field when each broadcast arrives, so calling register again with another
 * listener redirects later events.
 */
package cn.xiaoneng.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenListener {

	private Context context;

	private ScreenBroadcastReceiver receiver;
	private ScreenStateListener screenStateListener;

	public ScreenListener(Context context) {
		this.context = context;
		receiver = new ScreenBroadcastReceiver();
	}

	public void register(ScreenStateListener listener) {
		Logger.debug(
				"ScreenListener # register # mContext: " + context + "; receiver: " + receiver
						+ "; screenStateListener: " + listener);
		// A null listener keeps whichever listener was set before, but the receiver is still
		// registered.
		if (listener != null) {
			this.screenStateListener = listener;
		}
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Screen on and off broadcasts reach only receivers registered in code like this, not
			// ones declared in the manifest.
			context.registerReceiver(receiver, filter);
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(
					"ScreenListener # ScreenBroadcastReceiver # context: " + context
							+ "; mScreenStateListener: " + screenStateListener + "; intent: " + intent);
			if (intent != null) {
				String action = intent.getAction();
				Logger.debug(
						"ScreenListener # ScreenBroadcastReceiver # action: " + action);
				// Other actions are ignored, as is any broadcast that arrives before a listener is
				// set.
				if (Intent.ACTION_SCREEN_ON.equals(action)) {

					if (screenStateListener != null) {
						screenStateListener.onScreenOn();
					}
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

					if (screenStateListener != null) {
						screenStateListener.onScreenOff();
					}
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {

					if (screenStateListener != null) {
						screenStateListener.onUserPresent();
					}
				}
			}
		}

	}

	public interface ScreenStateListener

	{

		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}
}
