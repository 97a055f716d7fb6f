// Stand-in for the site's own records, read from site.json.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the site's own records: reads site.json (the site, its agents with passwords,
 * nick names, roles and groups, quick-reply phrases, consult types and visitor sources) and checks
 * the agents' password signatures.
 */
public class SiteData
{
	/** Joins the site id and the agent name in the agent's full id. */
	public static final String AGENT_MARK = "_ISME9754_T2D_";

	public final String siteId;
	public final String siteName;
	public final JSONObject broker;
	public final JSONObject userSetting;
	public final JSONArray groups;
	public final JSONArray phrases;
	public final JSONArray consultTypes;
	/** The visitor sources by source id: {name, icon (a file name under visitorsource/)}. */
	public final JSONObject visitorSources;
	public final Map<String, JSONObject> agents = new LinkedHashMap<String, JSONObject>();

	public SiteData(JSONObject json) throws Exception
	{
		siteId = json.getString("siteid");
		siteName = json.getString("sitename");
		broker = json.getJSONObject("broker");
		userSetting = json.getJSONObject("usersetting");
		groups = json.getJSONArray("groups");
		phrases = json.getJSONArray("phrases");
		consultTypes = json.getJSONArray("consulttypes");
		visitorSources = json.getJSONObject("visitorsources");
		JSONArray list = json.getJSONArray("agents");
		for (int i = 0; i < list.length(); i++)
		{
			agents.put(list.getJSONObject(i).getString("userid"), list.getJSONObject(i));
		}
	}

	public static SiteData load() throws Exception
	{
		InputStream in = SiteData.class.getResourceAsStream("site.json");
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			return new SiteData(new JSONObject(out.toString("UTF-8")));
		}
		finally
		{
			in.close();
		}
	}

	/** The agent's full id, "<siteid>_ISME9754_T2D_<userid>". */
	public String fullId(String userId)
	{
		return siteId + AGENT_MARK + userId;
	}

	/** The agent behind a full id of this site, or null. */
	public JSONObject agentOf(String fullId)
	{
		if (fullId == null || !fullId.startsWith(siteId + AGENT_MARK))
		{
			return null;
		}
		return agents.get(fullId.substring(siteId.length() + AGENT_MARK.length()));
	}

	/** True when the signature is MD5(fullId + password + machineId), as the app makes it. */
	public boolean signatureMatches(String fullId, String machineId, String signature) throws Exception
	{
		JSONObject agent = agentOf(fullId);
		if (agent == null || signature == null)
		{
			return false;
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest((fullId + agent.getString("password") + machineId).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equalsIgnoreCase(signature);
	}
}
