/*
 * Writes a string to a named file under a folder and opens such a file for reading; failures are
 * logged and show up as false or null instead of being thrown.
 */
package cn.xiaoneng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Text files under a folder path; the folder is created when missing.
 */
public class FileUtils
{

	public static boolean writeFile(String dir, String name, String content)
	{
		// A null content returns before any file is opened, so an existing file stays untouched.
		if (content == null)
		{
			return false;
		}
		FileOutputStream out = null;
		try
		{
			File folder = new File(dir);
			if (!folder.exists())
			{
				folder.mkdirs();
			}
			// Without append mode an existing file is truncated, so afterwards it holds only this
			// content.
			out = new FileOutputStream(new File(folder, name));
			out.write(content.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			Logger.error("FileUtils # writeFile #", e.toString());
			return false;
		}
		finally
		{
			// A failing close is ignored; the returned value was already decided in the try or
			// catch.
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Null when the file does not exist.
	 */
	public static InputStream openInputStream(String dir, String name)
	{
		try
		{
			File file = new File(dir, name);
			// The caller owns the returned stream and must close it.
			return file.exists() ? new FileInputStream(file) : null;
		}
		catch (Exception e)
		{
			Logger.error("FileUtils # openInputStream #", e.toString());
			return null;
		}
	}
}
