/*
 * Shows text as a short centred toast, reusing one Toast after the first call: a new message
 * replaces its text, and a repeated one is shown again once the clock has moved past the last
 * recorded time.
 */
package cn.xiaoneng.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper {

	private String lastMessage;
	protected Toast toast = null;
	private long lastShowTime = 0;
	private long currentTime = 0;

	public void show(Context context_, String message) {

		if (toast == null)
		{
			toast = Toast.makeText(context_, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 40);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		}
		else
		{
			currentTime = System.currentTimeMillis();
			// message must not be null here; the first call never sets lastMessage, so the second
			// call replaces the text even when it is the same.
			if (message.equals(lastMessage))
			{
				if (currentTime - lastShowTime > 0)
				{
					toast.setGravity(Gravity.CENTER, 0, 40);
					toast.show();
				}
			}
			else
			{
				lastMessage = message;
				toast.setText(message);
				toast.setGravity(Gravity.CENTER, 0, 40);
				toast.show();
			}
		}
		lastShowTime = currentTime;
	}

}
