package cn.xiaoneng.tchatui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.util.ThreadPoolManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows pictures of the chat and the profile: from the local file when it is there, else fetched
 * from the URL in the background and kept in the local file. Pictures shown once are kept in
 * memory.
 */
public class ImageLoader
{

	private static ImageLoader instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
	{
		@Override
		protected int sizeOf(String key, Bitmap bitmap)
		{
			return bitmap.getByteCount();
		}
	};
	/** The last picture asked for each view, so that a late load does not land in a reused row. */
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private ImageLoader(Context context)
	{
		this.context = context;
	}

	public static synchronized ImageLoader getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Shows a picture in imageView, or a GIF (type 5) in webView. type is what the picture is: 1 a
	 * head picture, 2 a message picture or video thumbnail, 3 a full-screen picture, 4 a card or
	 * profile picture, 5 a GIF. A localPath ending in "/" is a folder, the file in it named after
	 * the URL; url may be a local path too. defaultResId shows while loading and failResId when
	 * there is no picture (0 for none); handler, if given, gets what 100 once the picture shows.
	 * Called on the main thread.
	 */
	public void loadImage(int type, String localPath, final String url, final ImageView imageView, WebView webView,
			int defaultResId, final int failResId, final Handler handler)
	{
		final String file = localFile(localPath, url);
		if (webView != null)
		{
			String src = file != null && new File(file).exists() ? "file://" + file : url;
			if (src != null)
			{
				String html = "<html><body style='margin:0'><img style='width:100%' src='" + src + "'/></body></html>";
				webView.loadDataWithBaseURL(src, html, "text/html", "UTF-8", null);
			}
			return;
		}
		if (imageView == null)
		{
			return;
		}
		final String key = file != null ? file : url;
		requests.put(imageView, key);
		if (key == null)
		{
			imageView.setImageResource(failResId);
			return;
		}
		Bitmap cached = memoryCache.get(key);
		if (cached != null)
		{
			show(imageView, cached, handler);
			return;
		}
		if (defaultResId != 0)
		{
			imageView.setImageResource(defaultResId);
		}
		ThreadPoolManager.getInstance().getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = fetch(file, url);
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!key.equals(requests.get(imageView)))
						{
							return;
						}
						if (bitmap != null)
						{
							memoryCache.put(key, bitmap);
							show(imageView, bitmap, handler);
						}
						else if (failResId != 0)
						{
							imageView.setImageResource(failResId);
						}
					}
				});
			}
		});
	}

	private String localFile(String localPath, String url)
	{
		if (localPath == null || localPath.trim().length() == 0)
		{
			return null;
		}
		if (localPath.endsWith("/"))
		{
			return url == null ? null : localPath + Md5Helper.md5Hex(url);
		}
		return localPath;
	}

	/**
	 * Runs in the background. Without a local path a fetched picture is kept in the cache folder.
	 */
	private Bitmap fetch(String file, String url)
	{
		if (file != null && new File(file).exists())
		{
			return BitmapFactory.decodeFile(file);
		}
		if (URLUtil.isNetworkUrl(url))
		{
			File target = file != null ? new File(file) : new File(context.getCacheDir(), "img_" + Md5Helper.md5Hex(url));
			if (HttpClient.download(url, target))
			{
				return BitmapFactory.decodeFile(target.getPath());
			}
			Logger.error("ImageLoader # fetch # failed:", url);
			return null;
		}
		if (url != null && new File(url).exists())
		{
			return BitmapFactory.decodeFile(url);
		}
		return null;
	}

	private void show(ImageView imageView, Bitmap bitmap, Handler handler)
	{
		imageView.setImageBitmap(bitmap);
		if (handler != null)
		{
			handler.sendEmptyMessage(100);
		}
	}
}
