package cn.xiaoneng.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient
{

	/**
	 * A GET on the calling thread. The body as UTF-8 text for status 200, else null.
	 */
	public static String get(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200)
			{
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			Logger.error("HttpClient # get #", url, e.toString());
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * A GET on the calling thread that writes the body of a status 200 into file, making its
	 * folder. False when that fails; no partial file is left.
	 */
	public static boolean download(String url, File file)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200)
			{
				return false;
			}
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		catch (Exception e)
		{
			Logger.error("HttpClient # download #", url, e.toString());
			file.delete();
			return false;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * A POST of the file's bytes on the calling thread. The reply as UTF-8 text for status 200,
	 * else null.
	 */
	public static String post(String url, File file)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setFixedLengthStreamingMode(file.length());
			java.io.OutputStream out = conn.getOutputStream();
			InputStream in = new java.io.FileInputStream(file);
			try
			{
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			if (conn.getResponseCode() != 200)
			{
				return null;
			}
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = reply.read(buffer)) != -1)
			{
				body.write(buffer, 0, len);
			}
			reply.close();
			return body.toString("UTF-8");
		}
		catch (Exception e)
		{
			Logger.error("HttpClient # post #", url, e.toString());
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
