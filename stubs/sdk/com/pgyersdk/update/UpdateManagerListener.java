// Stand-in for the Pgyer update SDK's listener; startDownloadTask downloads nothing here.
package com.pgyersdk.update;

import android.app.Activity;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONObject;

public abstract class UpdateManagerListener
{
	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	public static AppBean getAppBeanFromString(String result)
	{
		AppBean bean = new AppBean();
		try
		{
			JSONObject data = new JSONObject(result).optJSONObject("data");
			if (data != null)
			{
				bean.setReleaseNote(data.optString("releaseNote"));
				bean.setVersionName(data.optString("versionName"));
				bean.setDownloadURL(data.optString("downloadURL"));
			}
		}
		catch (Exception e)
		{
		}
		return bean;
	}

	/**
	 * Empty in this stub, while the Pgyer SDK's call downloads the app from downloadUrl.
	 */
	public static void startDownloadTask(Activity activity, String downloadUrl)
	{
	}
}
