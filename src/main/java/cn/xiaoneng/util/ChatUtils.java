package cn.xiaoneng.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import cn.xiaoneng.t2d.storage.SharePreferenceOperator;

import java.util.UUID;

/**
 * Shared helpers and values of the agent and chat parts.
 */
public class ChatUtils
{

	public static Application application;
	/** The trail server address from the flash-server list. */
	public static String cachedClientId;
	/** The logged-in agent's id, shown where a sender has no icon of its own. */
	public static String cachedValue;
	/** Local time less the server's login time, in ms. */
	public static long timeoutMillis = 0;
	/** Where downloaded media are kept, with a trailing separator. */
	public static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoneng/";

	private static final String AGENT_MARK = "_ISME9754_T2D_";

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
		return id != null && id.contains(AGENT_MARK);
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
