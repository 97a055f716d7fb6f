package cn.xiaoneng.tchatui.util;

import android.content.Context;

import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.PrefsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The folders of the chat's files, kept in the "xnsdkconfig" preferences where the chat core's
 * settings are read from, so both use the same folders. Each ends with a separator. Until init has
 * run the map is empty.
 */
public class ConfigStore
{

	private static final String PREFS_NAME = "xnsdkconfig";
	private static final String[][] FOLDERS = { { "xn_pic_dir", "pic/" }, { "xn_pic_thumb_dir", "pic/thumb/" },
			{ "xn_audio_dir", "audio/" }, { "xn_file_dir", "file/" }, { "xn_pic_user_manage_dir", "pic/user/" } };

	private static final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Loads the folders, storing under ChatUtils.storageDir those not stored yet.
	 */
	public static synchronized void init(Context context)
	{
		PrefsStore prefs = new PrefsStore(context, PREFS_NAME);
		for (String[] folder : FOLDERS)
		{
			String dir = prefs.getString(folder[0]);
			if (dir == null)
			{
				dir = ChatUtils.storageDir + folder[1];
				prefs.put(folder[0], dir);
			}
			values.put(folder[0], dir);
		}
	}

	/**
	 * Called as a chat starts: with reset the folders go back to their defaults; given settings
	 * are stored over the loaded ones. The store is the same for either side of the chat (model 0
	 * visitor, 1 agent).
	 */
	public static synchronized void update(Context context, boolean reset, Map<String, String> settings, int model)
	{
		PrefsStore prefs = new PrefsStore(context, PREFS_NAME);
		if (reset)
		{
			for (String[] folder : FOLDERS)
			{
				prefs.remove(folder[0]);
			}
		}
		init(context);
		if (settings != null)
		{
			for (Map.Entry<String, String> entry : settings.entrySet())
			{
				prefs.put(entry.getKey(), entry.getValue());
				values.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public static Map<String, String> getValues()
	{
		return values;
	}

	/**
	 * The server's time now in ms, as decimal text: the local time less the offset taken at login.
	 */
	public static String getServerTime()
	{
		return String.valueOf(System.currentTimeMillis() - ChatUtils.timeDelta);
	}
}
