package cn.xiaoneng.util;

import java.net.URLEncoder;

public class ParamEncoder
{

	/**
	 * One query parameter, "key=value" with the value URL-encoded as UTF-8.
	 */
	public static String encode(String key, String value)
	{
		try
		{
			return key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		}
		catch (Exception e)
		{
			return key + "=";
		}
	}
}
