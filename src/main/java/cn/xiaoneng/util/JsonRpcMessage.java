/*
 * Builds outgoing protocol calls from a method name and parameters, or parses received text, and
 * prints either form back as JSON with toString.
 */
package cn.xiaoneng.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the connection protocol: {"method":name,"params":[...]}.
 */
public class JsonRpcMessage
{

	private String method;
	private JSONArray params;

	/**
	 * Parses a received message; text that is no such object leaves method and params null.
	 */
	public JsonRpcMessage(String text)
	{
		try
		{
			JSONObject json = new JSONObject(text);
			// A missing "method" gives null through the fallback.
			method = json.optString("method", null);
			// Null when "params" is missing or is not an array.
			params = json.optJSONArray("params");
		}
		catch (Exception e)
		{
			Logger.error("JsonRpcMessage # parse #", e.toString());
		}
	}

	public JsonRpcMessage(String method, String[] paramList)
	{
		this.method = method;
		this.params = new JSONArray();
		// A null list leaves an empty array, so toString writes "params":[].
		if (paramList != null)
		{
			for (String param : paramList)
			{
				this.params.put(param);
			}
		}
	}

	public JsonRpcMessage(String method, JSONArray params)
	{
		this.method = method;
		// The given array is stored as is, so later puts to it change this message.
		this.params = params == null ? new JSONArray() : params;
	}

	public String getMethod()
	{
		return method;
	}

	public JSONArray getParams()
	{
		return params;
	}

	@Override
	public String toString()
	{
		try
		{
			JSONObject json = new JSONObject();
			// A null value leaves the key out, so a message parsed from bad text prints as {}.
			json.put("method", method);
			json.put("params", params);
			return json.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
