package cn.xiaoneng.tchatui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.xiaoneng.tchatui.util.ConfigStore;

import java.io.File;
import java.io.IOException;

/**
 * The small picture sent with a picture message, kept in the chat's thumbnail folder.
 */
public class ThumbnailMaker
{

	/**
	 * A JPEG of the picture at path whose longer side is at most maxSize pixels, named after the
	 * picture; returns its path.
	 */
	public static String make(String path, int maxSize) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSize)
		{
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = ImageConverter.decode(path, options);
		float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1)
		{
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		File out = new File(ConfigStore.getValues().get("xn_pic_thumb_dir"), (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
		ImageConverter.writeJpeg(bitmap, out);
		return out.getPath();
	}
}
