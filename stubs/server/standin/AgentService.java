// Stand-in for the site's agent server (the "T2D" service on the stand-in's MQTT broker).
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the site's agent server (the "T2D" service): agent login checked against
 * site.json, user code, the recent-visitor list, keepalive, regain after a reconnect, the agent's
 * status, refusing a visitor, the transfer lists and the untreated left-message count, and forcing
 * an agent off when the same agent logs in on another device; it tells the push side whether an
 * agent is on the agent connection. All state comes from what clients send.
 */
public class AgentService implements StandIn.Service
{
	/** Error codes the app knows: login failed, logged in elsewhere, forced off. */
	public static final String LOGIN_FAILED = "10001";
	public static final String LOGGED_IN_ELSEWHERE = "10005";
	public static final String FORCED_OFF = "100052";

	/** One agent's login. */
	public static class Session
	{
		public String clientId;
		public String mqttClientId;
		public String machineId;
		public String sessionId;
		public String userCode;
		public long loginTime;
		public boolean connected = true;
	}

	private final StandIn standIn;
	private final SiteData site;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Per agent: what the agent set of its own info (status...). */
	private final Map<String, JSONObject> ownInfo = new HashMap<String, JSONObject>();
	/** Per agent: the visitors it served, by visitor id, oldest first. */
	private final Map<String, LinkedHashMap<String, JSONObject>> recents = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	/** Per agent: the visitors it refused, with the action. */
	private final Map<String, Map<String, Integer>> refused = new HashMap<String, Map<String, Integer>>();
	private final Map<String, Integer> sendKeys = new HashMap<String, Integer>();
	private int untreatedLeaveMsgs = 0;

	public AgentService(StandIn standIn)
	{
		this.standIn = standIn;
		this.site = standIn.site;
	}

	@Override
	public synchronized void onMessage(String clientId, String mqttClientId, String method, JSONArray params)
	{
		try
		{
			String fullId = params.optString(0);
			if ("remoteLogin".equals(method))
			{
				login(clientId, mqttClientId, fullId, params.optString(1), params.optString(3));
				return;
			}
			if ("remoteUserRegain".equals(method))
			{
				regain(clientId, mqttClientId, fullId, params.optString(1), params.optString(2), params.optString(4));
				return;
			}
			Session session = sessions.get(fullId);
			if (session == null || !clientId.equals(session.clientId))
			{
				System.out.println("[stand-in] " + method + " from " + clientId + " without a login of " + fullId);
				return;
			}
			if ("remoteKeepAlive".equals(method))
			{
				standIn.send(clientId, "remoteKeepAlive", fullId);
			}
			else if ("remoteLogout".equals(method))
			{
				sessions.remove(fullId);
				standIn.push.setAgentOnline(site.siteId, fullId, false);
			}
			else if ("remoteUpdateUserInfo".equals(method))
			{
				JSONObject changes = new JSONObject(params.optString(1));
				JSONObject own = ownInfo(fullId);
				copy(changes, own);
				standIn.send(clientId, "onUserChanged", fullId, userInfo(fullId));
			}
			else if ("remoteUserManager".equals(method))
			{
				String guestId = params.optString(2);
				Map<String, Integer> agentRefused = refused.get(fullId);
				if (agentRefused == null)
				{
					agentRefused = new HashMap<String, Integer>();
					refused.put(fullId, agentRefused);
				}
				agentRefused.put(guestId, params.optInt(1));
				JSONObject guest = recents(fullId).get(guestId);
				if (guest != null)
				{
					guest.put("status", 0);
					standIn.send(clientId, "onUserChanged", guestId, guest);
				}
			}
			else if ("remoteTransferUserList".equals(method))
			{
				int groupType = params.optInt(1);
				standIn.send(clientId, "onNotifyTransferUserList", groupType, transferList(fullId, groupType));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void onClientGone(String mqttClientId)
	{
		for (Map.Entry<String, Session> entry : sessions.entrySet())
		{
			if (mqttClientId.equals(entry.getValue().mqttClientId))
			{
				entry.getValue().connected = false;
				standIn.push.setAgentOnline(site.siteId, entry.getKey(), false);
			}
		}
	}

	private void login(String clientId, String mqttClientId, String fullId, String machineId, String signature) throws Exception
	{
		if (!site.signatureMatches(fullId, machineId, signature))
		{
			standIn.send(clientId, "onLoginResult", false, "", LOGIN_FAILED, "");
			return;
		}
		Session old = sessions.get(fullId);
		if (old != null && !old.clientId.equals(clientId) && !old.machineId.equals(machineId))
		{
			standIn.send(old.clientId, "onLoginResult", false, "", LOGGED_IN_ELSEWHERE, "");
		}
		Session session = new Session();
		session.clientId = clientId;
		session.mqttClientId = mqttClientId;
		session.machineId = machineId;
		session.sessionId = UUID.randomUUID().toString();
		session.userCode = UUID.randomUUID().toString().replace("-", "");
		session.loginTime = System.currentTimeMillis();
		sessions.put(fullId, session);
		ownInfo(fullId).put("status", 1);
		standIn.push.setAgentOnline(site.siteId, fullId, true);

		standIn.send(clientId, "onLoginResult", true, userInfo(fullId), "", session.sessionId);
		standIn.send(clientId, "onUserCode", session.userCode, session.loginTime);
		sendRecents(fullId);
		standIn.send(clientId, "onNotifyMessageChannel", 200, new JSONObject().put("num", untreatedLeaveMsgs), site.siteId);
	}

	private void regain(String clientId, String mqttClientId, String fullId, String sessionId, String machineId, String signature)
			throws Exception
	{
		Session session = sessions.get(fullId);
		String failure = null;
		if (!site.signatureMatches(fullId, machineId, signature) || session == null)
		{
			failure = FORCED_OFF;
		}
		else if (!session.sessionId.equals(sessionId))
		{
			failure = LOGGED_IN_ELSEWHERE;
		}
		if (failure != null)
		{
			standIn.send(clientId, "onRegainResult", false, 0, failure);
			return;
		}
		session.clientId = clientId;
		session.mqttClientId = mqttClientId;
		session.connected = true;
		standIn.push.setAgentOnline(site.siteId, fullId, true);
		standIn.send(clientId, "onRegainResult", true, ownInfo(fullId).getInt("status"), "");
		sendRecents(fullId);
	}

	/** The agent's info as the app parses it (JsonParser.parseCustomerUser). */
	public synchronized JSONObject userInfo(String fullId) throws Exception
	{
		JSONObject agent = site.agentOf(fullId);
		StringBuilder groupNames = new StringBuilder();
		JSONArray agentGroups = agent.getJSONArray("groups");
		for (int i = 0; i < agentGroups.length(); i++)
		{
			JSONObject group = group(agentGroups.getString(i));
			groupNames.append(i > 0 ? "," : "").append(group == null ? agentGroups.getString(i) : group.getString("groupname"));
		}
		String query = "?siteid={siteid}&userid={userid}&token={token}";
		String base = standIn.httpsBase() + "agent/";
		JSONObject systemUrl = new JSONObject();
		systemUrl.put("get_untreated_leavemsg_num", base + "untreatedleavemsgnum" + query);
		systemUrl.put("get_chat_summary", base + "chatsummary" + query);
		systemUrl.put("submit_chat_summary", base + "submitchatsummary" + query);
		systemUrl.put("custom_smile", base + "customsmile" + query);
		systemUrl.put("get_fast_reply", base + "fastreply" + query);
		systemUrl.put("get_visitor_source", base + "visitorsource" + query);

		JSONObject info = new JSONObject();
		info.put("userid", fullId);
		info.put("username", agent.getString("userid"));
		info.put("nickname", agent.getString("nickname"));
		info.put("externalname", agent.getString("externalname"));
		info.put("usericon", agent.optString("usericon", ""));
		info.put("age", agent.getInt("age"));
		info.put("sex", agent.getInt("sex"));
		info.put("groupname", groupNames.toString());
		info.put("level", agent.getInt("level"));
		info.put("ranks", agent.getString("role"));
		info.put("enterinfo", new JSONObject().put("system_url", systemUrl));
		info.put("usersetting", new JSONObject(site.userSetting.toString()));
		copy(ownInfo(fullId), info);
		return info;
	}

	/** The agent's current status: 0 without a live login, else 1 online, 3 busy, 4 leave. */
	public synchronized int status(String fullId)
	{
		Session session = sessions.get(fullId);
		return session == null || !session.connected ? 0 : ownInfo(fullId).optInt("status", 1);
	}

	public synchronized Session session(String fullId)
	{
		return sessions.get(fullId);
	}

	/** The visitors the agent served, by visitor id; the chat side adds to it. */
	public synchronized LinkedHashMap<String, JSONObject> recents(String fullId)
	{
		LinkedHashMap<String, JSONObject> list = recents.get(fullId);
		if (list == null)
		{
			list = new LinkedHashMap<String, JSONObject>();
			recents.put(fullId, list);
		}
		return list;
	}

	public synchronized Map<String, Integer> refused(String fullId)
	{
		return refused.get(fullId);
	}

	/** Sets the site's untreated left-message count and tells every agent logged in. */
	public synchronized void setUntreatedLeaveMsgs(int count) throws Exception
	{
		untreatedLeaveMsgs = count;
		for (Session session : sessions.values())
		{
			standIn.send(session.clientId, "onNotifyMessageChannel", 200, new JSONObject().put("num", count), site.siteId);
		}
	}

	private void sendRecents(String fullId)
	{
		Integer key = sendKeys.get(fullId);
		key = key == null ? 1 : key + 1;
		sendKeys.put(fullId, key);
		JSONArray users = new JSONArray();
		for (JSONObject guest : recents(fullId).values())
		{
			users.put(guest);
		}
		standIn.send(sessions.get(fullId).clientId, "onUserList", "RECENTS", users, true, key, users.length());
	}

	/** [{siteid, sitename, groups:[{groupid, groupname, grouptotalrate, groupload, usernum, userlist}]}] */
	private JSONArray transferList(String fullId, int groupType) throws Exception
	{
		JSONArray groups = new JSONArray();
		for (int i = 0; i < site.groups.length(); i++)
		{
			JSONObject group = site.groups.getJSONObject(i);
			if (group.getInt("type") != groupType)
			{
				continue;
			}
			JSONArray users = new JSONArray();
			int load = 0;
			int rate = 0;
			for (JSONObject agent : site.agents.values())
			{
				String agentId = site.fullId(agent.getString("userid"));
				if (agentId.equals(fullId) || !inGroup(agent, group.getString("groupid")))
				{
					continue;
				}
				int userLoad = 0;
				for (JSONObject guest : recents(agentId).values())
				{
					userLoad += guest.optInt("status") == 1 ? 1 : 0;
				}
				JSONObject user = new JSONObject();
				user.put("userid", agentId);
				user.put("username", agent.getString("userid"));
				user.put("usericon", agent.optString("usericon", ""));
				user.put("nickname", agent.getString("nickname"));
				user.put("externalname", agent.getString("externalname"));
				user.put("userload", userLoad);
				user.put("usertotalrate", agent.getInt("maxload"));
				user.put("status", status(agentId));
				users.put(user);
				load += userLoad;
				rate += agent.getInt("maxload");
			}
			JSONObject out = new JSONObject();
			out.put("groupid", group.getString("groupid"));
			out.put("groupname", group.getString("groupname"));
			out.put("grouptotalrate", rate);
			out.put("groupload", load);
			out.put("usernum", users.length());
			out.put("userlist", users);
			groups.put(out);
		}
		return new JSONArray().put(new JSONObject().put("siteid", site.siteId).put("sitename", site.siteName).put("groups", groups));
	}

	private static boolean inGroup(JSONObject agent, String groupId) throws Exception
	{
		JSONArray groups = agent.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++)
		{
			if (groupId.equals(groups.getString(i)))
			{
				return true;
			}
		}
		return false;
	}

	private static void copy(JSONObject from, JSONObject to) throws Exception
	{
		for (java.util.Iterator<String> keys = from.keys(); keys.hasNext();)
		{
			String key = keys.next();
			to.put(key, from.get(key));
		}
	}

	private JSONObject group(String groupId) throws Exception
	{
		for (int i = 0; i < site.groups.length(); i++)
		{
			if (groupId.equals(site.groups.getJSONObject(i).getString("groupid")))
			{
				return site.groups.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject ownInfo(String fullId)
	{
		JSONObject own = ownInfo.get(fullId);
		if (own == null)
		{
			own = new JSONObject();
			ownInfo.put(fullId, own);
		}
		return own;
	}
}
