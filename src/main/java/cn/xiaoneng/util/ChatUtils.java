package cn.xiaoneng.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Xml;

import cn.xiaoneng.t2d.storage.SharePreferenceOperator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers and values of the agent and chat parts.
 */
public class ChatUtils
{

	public static Application application;
	/** The trail server address from the flash-server list. */
	public static String trailServer;
	/** The logged-in agent's id, shown where a sender has no icon of its own. */
	public static String agentId;
	/** Local time less the server's login time, in ms. */
	public static long timeDelta = 0;
	/** Where downloaded media are kept, with a trailing separator. */
	public static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoneng/";

	private static final String AGENT_MARK = "_ISME9754_T2D_";
	
	private static int[] screenSize = new int[2];

	/**
	 * Flattens tag text into a map and skips every tag equal to rootPullingTag. Non-blank
	 * xmlString takes precedence over _is. A blank root tag, or having neither input, returns
	 * null. A repeated tag keeps its last text. A tag that has child elements makes nextText
	 * throw, which is logged and skipped.
	 */
	public static Map<String, String> parseXmlToMap(String rootPullingTag,
			String xmlString, InputStream _is)
	{
		if (rootPullingTag == null || rootPullingTag.trim().length() == 0)return null;

		HashMap<String, String> map = null;

		if (xmlString != null && xmlString.trim().length() != 0)
			_is = new ByteArrayInputStream(xmlString.getBytes());

		if (_is != null)
		{
			map = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			Logger.debug("server7=");
			int event = 0;
			try
			{
				parser.setInput(_is, "utf-8"); // 设置输入流 并指明编码方式
				event = parser.getEventType(); // 产生第一个事件
			}
			catch (Exception e)
			{
				Logger.warn("Exception pullFromXMLToMap:", "" + e.toString());
				event = XmlPullParser.START_DOCUMENT;
			}
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT :
						break;
					case XmlPullParser.START_TAG :
						if (!rootPullingTag.equals(parser.getName()))
						{
							try
							{
								map.put(parser.getName(),
										new String(parser.nextText()));
							}
							catch (Exception e)
							{
								Logger.warn("Exception pullFromXMLToMap:",
										"" + e.toString());
							}
						}
						break;
					default :
						break;
				}
				try
				{
					event = parser.next();
				}
				catch (Exception e)
				{
					Logger.warn("Exception pullFromXMLToMap:", "" + e.toString());
					// the parser cannot go on: the map keeps what was read so far
					event = XmlPullParser.END_DOCUMENT;
				}
			}
		}
		return map;
	}

	/**
	 * Gathers the attributes of <msg>, plus the text of <msg>, <msgtype> and <evaluate>, into one
	 * map keyed by name. Element text overwrites an attribute that has the same name.
	 */
	public static Map<String, String> parseMsgXml(String str)
	{

		// Every & that starts no entity or character reference is escaped so raw ampersands parse.
		// For example "a&b" becomes "a&amp;b", read back as "a&b"; "&lt;" and "&#65;" read as "<"
		// and "A".
		str = str.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		Map<String, String> map = new HashMap<String, String>();

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		InputStream is = new ByteArrayInputStream(str.getBytes());
		Logger.debug("server7=");
		int event = 0;
		try
		{
			parser.setInput(is, "utf-8"); // 设置输入流 并指明编码方式
			event = parser.getEventType(); // 产生第一个事件
		}
		catch (Exception e)
		{
			Logger.error("Exception pullFromXMLToMap eventType1:" + e.toString());
			event = XmlPullParser.START_DOCUMENT;
		}
		while (event != XmlPullParser.END_DOCUMENT)
		{

			switch (event)
			{

				case XmlPullParser.START_DOCUMENT :

					break;
				case XmlPullParser.START_TAG :

					if ("msg".equals(parser.getName()))
					{
						try
						{
							for (int i = 0; i < parser.getAttributeCount(); i++)
							{
								map.put(parser.getAttributeName(i),
										parser.getAttributeValue(i));
							}

							// A missing or non-numeric type throws here, after the attributes are
							// stored but before the msg text is read. With type 5 the body is not
							// read as text, so the parser stays on <msg> and goes on to visit its
							// child tags.
							int mType = Integer.parseInt(map.get("type"));
							if (mType != 5)
								map.put(parser.getName(), parser.nextText());
						}
						catch (Exception e)
						{
							Logger.error("Exception pullFromXMLToMap msg:"
									+ e.toString());
						}
					}

					if ("msgtype".equals(parser.getName()))
					{
						try
						{
							map.put(parser.getName(), parser.nextText());
						}
						catch (Exception e)
						{
							Logger.error("Exception pullFromXMLToMap msgtype:"
									+ e.toString());
						}
					}

					if ("evaluate".equals(parser.getName()))
					{
						try
						{
							map.put(parser.getName(), parser.nextText());
						}
						catch (Exception e)
						{
							Logger.error("Exception pullFromXMLToMap evaluate:"
									+ e.toString());
						}
					}

					break;
				case XmlPullParser.END_TAG :

				default :
					break;
			}
			try
			{
				event = parser.next();
			}
			catch (Exception e)
			{
				Logger.error("Exception pullFromXMLToMap eventType2:"
						+ e.toString());
				// the parser cannot go on: the map keeps what was read so far
				event = XmlPullParser.END_DOCUMENT;
			}
		}
		return map;
	}

	/**
	 * The T2D marker contains the plain marker, so this is true for both kinds. isPlainIsmeSetting
	 * excludes T2D.
	 */
	public static boolean isIsmeSetting(String settingid)
	{
		if (settingid == null)
			return false;
		return settingid.contains("_ISME9754_");
	}

	public static boolean isT2dSetting(String settingid)
	{
		if (settingid == null)
			return false;
		return settingid.contains("_ISME9754_T2D_");
	}

	public static boolean isPlainIsmeSetting(String settingid)
	{
		boolean b = false;
		if (settingid != null)
		{
			boolean yes = settingid.contains("_ISME9754_");
			boolean no = settingid.contains("_ISME9754_T2D_");
			if (yes && !no)
			{
				b = true;
			}
		}
		return b;
	}

	/**
	 * Joins the first two underscore-separated fields, e.g. "ab_1000_xyz" gives "ab_1000". Input
	 * with fewer than two underscores makes substring throw, and null is returned. Null or blank
	 * input also gives null.
	 */
	public static String getSiteId(String settingid)
	{
		String siteid = null;
		if (settingid != null && settingid.trim().length() != 0)
		{
			try
			{
				int pos = settingid.indexOf("_");
				String setting_prefix = settingid.substring(0, pos);
				String temp = settingid.substring(pos + 1);
				pos = temp.indexOf("_");
				String setting_suffix = temp.substring(0, pos);

				siteid = setting_prefix + "_" + setting_suffix;
			}
			catch (Exception e)
			{
				Logger.error("Exception getSiteidFromSettingid:" + e.toString());
			}
		}
		return siteid;
	}
	
	/**
	 * Only codes 10, 20 and 30 have text. Any other code gives "".
	 */
	public static String getSolutionText(int code){
		String result = "";
		try
		{
			if (code == 20) {
				result = StringCache.cache.get("xnutil_solution_following");
			} else if (code == 10) {
				result = StringCache.cache.get("xnutil_solution_unsolved");
			}
			else if (code == 30) {
				result = StringCache.cache.get("xnutil_solution_resolved");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	/**
	 * The text a list shows for a message of the given type: a picture (2), file (4), voice (6) or
	 * system message (5) shows its cached text in place of words; any other type its own text.
	 */
	public static String getMessageText(String type, String text){
		String result = text;
		if ("2".equals(type)) {
			result = StringCache.cache.get("xnutil_image_msg");
		} else if ("4".equals(type)) {
			result = StringCache.cache.get("xnutil_file_msg");
		} else if ("6".equals(type)) {
			result = StringCache.cache.get("xnutil_voice_msg");
		} else if ("5".equals(type)) {
			result = StringCache.cache.get("xnutil_system_msg");
		}
		return result;
	}
	
	/**
	 * 5 maps to the very_satisfied string and 1 to very_dissatisfied. Other values give "".
	 */
	public static String getEvaluationText(int code){
		String result = "";
		try
		{
			if (code == 5) {
				result = StringCache.cache.get("xnutil_evaluation_very_satisfied");
			} else if (code == 4) {
				result = StringCache.cache.get("xnutil_evaluation_satisfied");
			}
			else if (code == 3) {
				result = StringCache.cache.get("xnutil_evaluation_ok");
			}
			else if (code == 2) {
				result = StringCache.cache.get("xnutil_evaluation_dissatisfied");
			}
			else if (code == 1) {
				result = StringCache.cache.get("xnutil_evaluation_very_dissatisfied");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	

	/**
	 * Measured once and kept in a static array shared by all callers. Later rotation or resizing
	 * is not reflected, and writing to the returned array changes what later callers get. context
	 * must be an Activity.
	 */
	public static int[] getScreenSize(Context context){
		if (screenSize[0] == 0 && screenSize[1] == 0) {
			DisplayMetrics dm = new DisplayMetrics();
	        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
	        screenSize[0] = dm.widthPixels;
	        screenSize[1] = dm.heightPixels;
		}
		return screenSize;
	}
	
	/** 
	* 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	*/  
	public static int dpToPx(Context context, float dp) {  
	    // Adding 0.5 before the int cast rounds positive results to nearest. For example 3 dp at
	    // density 1.5 is 4.5, plus 0.5 is 5 px.
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    return (int) (dp * scale + 0.5f);  
	}  
	
	public static int pxToDp(Context context, float px) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    // Same rounding in reverse. For example 5 px at density 1.5 is 3.33, plus 0.5, which gives
	    // 3 dp.
	    return  (int) (px / scale + 0.5f);  
	}  

	

	/**
	 * 0 without a connected network, 1 on Wi-Fi, 2 on any other network.
	 */
	public static int getNetworkType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * The id this install goes by towards the servers, made once and kept; the source type (0
	 * visitor app, 1 agent app) is its prefix.
	 */
	public static String getClientId(Context context, String name, int sourceType)
	{
		return sourceType + "_" + getMachineId(context, name);
	}

	/**
	 * A random id made on first use and kept in the app's preferences.
	 */
	public static String getMachineId(Context context, String name)
	{
		PrefsStore store = new PrefsStore(context, "xn_device");
		String id = store.getString("machineid");
		if (id == null)
		{
			id = UUID.randomUUID().toString().replace("-", "");
			store.put("machineid", id);
		}
		return id;
	}

	public static String generateRandomId()
	{
		return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
	}

	/**
	 * True for an agent's full id: site, marker and agent name.
	 */
	public static boolean isLongKfId(String id)
	{
		return isT2dSetting(id);
	}

	/**
	 * The agent name part of a full agent id; other ids are returned as they are.
	 */
	public static String getKfId(String id)
	{
		if (isLongKfId(id))
		{
			return id.substring(id.indexOf(AGENT_MARK) + AGENT_MARK.length());
		}
		return id;
	}

	/**
	 * Fills the {userid}, {siteid} and {token} fields of a system URL template.
	 */
	public static String replacePlaceholders(String url, String userId, String siteId, String token)
	{
		if (url == null)
		{
			return null;
		}
		return url.replace("{userid}", "" + userId).replace("{siteid}", "" + siteId).replace("{token}", "" + token);
	}

	/**
	 * Without a path: the part of url before its last separator. With a path: the path put in
	 * place of what follows url's last separator.
	 */
	public static String makeVisitorSourceUrl(String url, String path, String separator)
	{
		int end = url.lastIndexOf(separator);
		if (path == null)
		{
			return end < 0 ? url : url.substring(0, end);
		}
		return url.substring(0, end + 1) + path;
	}

	/**
	 * The icon of the visitor's source, as the chat side names it for the chat (the source id and
	 * the chat's setting id): the "icon" of the source kept under its id in the site's file
	 * (SharePreferenceOperator.saveVisitorSources), or null for a source not kept.
	 */
	public static String getVisitorSourceAddress(Context context, String siteId, String settingId, int srcId)
	{
		Logger.log("ChatUtils # getVisitorSourceAddress # siteId: " + siteId + "; settingId: " + settingId + "; srcId: " + srcId);
		return SharePreferenceOperator.extractIcon(SharePreferenceOperator.getSiteValue(context, siteId, String.valueOf(srcId)));
	}

	/**
	 * The letters and digits of an id, usable as a table name.
	 */
	public static String stripSeparators(String id)
	{
		return id.replaceAll("[^A-Za-z0-9]", "");
	}

	public static String forceHttps(String url)
	{
		if (url != null && url.startsWith("http://"))
		{
			return "https://" + url.substring("http://".length());
		}
		return url;
	}
}
