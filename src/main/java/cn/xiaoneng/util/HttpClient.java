package cn.xiaoneng.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests, made on the calling thread.
 */
public class HttpClient
{

	/**
	 * A GET. The body as UTF-8 text for status 200, else null.
	 */
	public static String get(String url)
	{
		return request(url, null);
	}

	/**
	 * A POST of the file's bytes. The reply as UTF-8 text for status 200, else null.
	 */
	public static String post(String url, File file)
	{
		return request(url, file);
	}

	/**
	 * A GET that writes the body of a status 200 into file, making its folder. False when that
	 * fails; no partial file is left.
	 */
	public static boolean download(String url, File file)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = open(url);
			if (conn.getResponseCode() != 200)
			{
				return false;
			}
			file.getParentFile().mkdirs();
			copy(conn.getInputStream(), new FileOutputStream(file));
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

	private static String request(String url, File upload)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = open(url);
			if (upload != null)
			{
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setFixedLengthStreamingMode(upload.length());
				copy(new FileInputStream(upload), conn.getOutputStream());
			}
			if (conn.getResponseCode() != 200)
			{
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body);
			return body.toString("UTF-8");
		}
		catch (Exception e)
		{
			Logger.error("HttpClient # request #", url, e.toString());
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

	private static HttpURLConnection open(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * Copies in to out and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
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
	}
}
