package cn.xiaoneng.tchatui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.xiaoneng.tchatui.util.ConfigStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a picture the user picked ready to send: a JPEG copy in the chat's picture folder.
 */
public class ImageConverter
{

	/**
	 * The path of the JPEG copy; a GIF is sent as it is, so its own path comes back.
	 */
	public static String convert(String path) throws IOException
	{
		if (path.toLowerCase().endsWith(".gif"))
		{
			return path;
		}
		File out = new File(ConfigStore.getValues().get("xn_pic_dir"), System.currentTimeMillis() + ".jpg");
		writeJpeg(decode(path, null), out);
		return out.getPath();
	}

	static Bitmap decode(String path, BitmapFactory.Options options) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
		{
			throw new IOException("not a picture: " + path);
		}
		return bitmap;
	}

	static void writeJpeg(Bitmap bitmap, File out) throws IOException
	{
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		}
		finally
		{
			stream.close();
		}
	}
}
