package cn.xiaoneng.tchatui.task;

import android.os.Handler;
import android.os.Looper;

import cn.xiaoneng.tchatui.util.ConfigStore;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.ThreadPoolManager;

import java.io.File;

/**
 * Fetches a voice message into the chat's audio folder in the background; the callback runs on
 * the main thread once the file is there, and not at all when the download fails.
 */
public class AudioDownloadTask
{

	private final AudioDownloadCallback callback;

	public interface AudioDownloadCallback
	{
		void onComplete();
	}

	public AudioDownloadTask(AudioDownloadCallback callback)
	{
		this.callback = callback;
	}

	public void execute(final String url, String fileName)
	{
		final File file = new File(ConfigStore.getValues().get("xn_audio_dir"), fileName);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		ThreadPoolManager.getInstance().getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (HttpClient.download(url, file))
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onComplete();
						}
					});
				}
			}
		});
	}
}
