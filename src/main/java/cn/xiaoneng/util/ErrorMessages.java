/*
 * Maps error codes, kept as strings, to display texts taken from StringCache through one lazily
 * built shared instance. getInstance builds the table on first use, and getMessage turns a code
 * into its text or hands the input back when no text fits. Texts are read from the cache once,
 * when the table is built, so StringCache must already hold them by the first getInstance call,
 * and later changes to it are not seen here.
 */
package cn.xiaoneng.util;

import java.util.HashMap;

public class ErrorMessages
{

	private static ErrorMessages instance;
	/**
	 * Keys are matched as exact strings, so length and leading zeros matter: "10001", "100011" and
	 * "00000" are separate codes.
	 */
	private HashMap<String, String> messages = null;

	private ErrorMessages()
	{
		messages = new HashMap<String, String>();

		messages.put("-1", StringCache.cache.get("xnutil_error_1"));

		messages.put("10000", StringCache.cache.get("xnutil_error_10000"));
		messages.put("10001", StringCache.cache.get("xnutil_error_10001"));
		messages.put("100011", StringCache.cache.get("xnutil_error_100011"));

		messages.put("10002", StringCache.cache.get("xnutil_error_10002"));
		messages.put("10003", StringCache.cache.get("xnutil_error_10003"));
		messages.put("10004", StringCache.cache.get("xnutil_error_10004"));
		messages.put("10005", StringCache.cache.get("xnutil_error_10005"));
		messages.put("100052", StringCache.cache.get("xnutil_error_100052"));
		messages.put("10006", StringCache.cache.get("xnutil_error_10006"));
		messages.put("100071", StringCache.cache.get("xnutil_error_100071"));
		messages.put("100072", StringCache.cache.get("xnutil_error_100072"));
		messages.put("100073", StringCache.cache.get("xnutil_error_100073"));
		messages.put("100074", StringCache.cache.get("xnutil_error_100074"));
		messages.put("100075", StringCache.cache.get("xnutil_error_100075"));
		messages.put("100076", StringCache.cache.get("xnutil_error_100076"));
		messages.put("100077", StringCache.cache.get("xnutil_error_100077"));
		messages.put("100078", StringCache.cache.get("xnutil_error_100078"));
		messages.put("100079", StringCache.cache.get("xnutil_error_100079"));
		messages.put("100081", StringCache.cache.get("xnutil_error_100081"));
		messages.put("100082", StringCache.cache.get("xnutil_error_100082"));
		messages.put("100083", StringCache.cache.get("xnutil_error_100083"));
		messages.put("100084", StringCache.cache.get("xnutil_error_100084"));

		messages.put("10009", StringCache.cache.get("xnutil_error_10009"));
		messages.put("100091", StringCache.cache.get("xnutil_error_100091"));
		messages.put("100092", StringCache.cache.get("xnutil_error_100092"));

		messages.put("00000", StringCache.cache.get("xnutil_error_00000"));
		messages.put("00099", StringCache.cache.get("xnutil_error_00099"));

		// These keys carry a prefix instead of being plain numbers, so callers must pass the
		// prefixed form to reach these texts.
		messages.put("dh_error_10000", StringCache.cache.get("xnutil_dh_error_10000"));
		messages.put("dh_error_10001", StringCache.cache.get("xnutil_dh_error_10001"));

		messages.put("30001", StringCache.cache.get("xnutil_error_30001"));
		messages.put("300021", StringCache.cache.get("xnutil_error_300021"));
		messages.put("300022", StringCache.cache.get("xnutil_error_300022"));
		messages.put("30003", StringCache.cache.get("xnutil_error_30003"));
		messages.put("30004", StringCache.cache.get("xnutil_error_30004"));
		messages.put("30005", StringCache.cache.get("xnutil_error_30005"));
		messages.put("30006", StringCache.cache.get("xnutil_error_30006"));
		messages.put("30007", StringCache.cache.get("xnutil_error_30007"));
		messages.put("30008", StringCache.cache.get("xnutil_error_30008"));
		
		messages.put("20000", StringCache.cache.get("xnutil_error_20000"));
		messages.put("20001", StringCache.cache.get("xnutil_error_20001"));
		messages.put("20002", StringCache.cache.get("xnutil_error_20002"));
		messages.put("20003", StringCache.cache.get("xnutil_error_20003"));
		messages.put("20004", StringCache.cache.get("xnutil_error_20004"));
		messages.put("20005", StringCache.cache.get("xnutil_error_20005"));
		messages.put("20006", StringCache.cache.get("xnutil_error_20006"));
	}

	public static ErrorMessages getInstance()
	{
		if (instance == null)
		{
			instance = new ErrorMessages();
		}
		return instance;
	}

	/**
	 * Picks its result in this order: the unknown-error text when key is null, key unchanged when
	 * it contains the literal "网站", the mapped text for a listed code, and otherwise key itself.
	 * For example "10002" yields the text cached under "xnutil_error_10002", while an unlisted
	 * "99999" comes back as "99999".
	 */
	public String getMessage(String key)
	{
		try
		{
			String ret = null;
			if (key != null)
			{
				if (key.indexOf("网站") >= 0)
				{
					ret = key;
				}
				else
				{
					ret = messages.get(key);
				}
				// A null lookup leaves key as it was, so unlisted codes and listed codes whose
				// cached text was null both return the input.
				if (ret != null)
				{
					key = ret;
				}
			}
			else
			{
				key = StringCache.cache.get("xnutil_unknown_error");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception gives an empty string instead of propagating to the caller.
			key = "";
		}
		return key;
	}

}
