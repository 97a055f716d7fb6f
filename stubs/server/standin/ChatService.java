// Stand-in for the site's chat server (the "TCHAT" service), its file server and a visitor front.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the site's chat server (the "TCHAT" service on the flash-server list's
 * tchatmqttserver), its file server (fileserver: upload and download over HTTPS) and a visitor
 * front (HTTPS /visitor/...) through which runs and tests play the visitor: chat sessions between a
 * visitor and an agent, text, pictures and voice, evaluation, consultation summary, left messages
 * and transfers to another agent or a group. A visitor's word reaches the agent's recents and the
 * agent side's onUserChat, or the push side while the agent is off the agent connection. All state
 * comes from what clients send.
 */
public class ChatService implements StandIn.Service
{
	/** The site's leave-message form: title, required, visible. */
	private static final String[][] LEAVE_FORM = { { "留言", "1", "1" }, { "姓名", "0", "1" }, { "电话", "1", "1" }, { "邮箱", "0", "1" } };

	/** One visitor's chat with the agent serving it. */
	public static class Conversation
	{
		public String id;
		public String visitorId;
		public String visitorName;
		/** The id of the site's visitor source the visitor came from (site.json), -1 for none. */
		public int source = -1;
		public String agentId;
		public String transferredFrom;
		public boolean transferAccepted;
		public JSONObject evaluation;
		public JSONObject summary;
		/** {userid, user, time, params} in the order said. */
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		/** The chat clients in it, by their chat id. */
		final Map<String, Member> members = new LinkedHashMap<String, Member>();
	}

	static class Member
	{
		String clientId;
		String chatId;
		String userId;
		boolean silent;
	}

	private final StandIn standIn;
	private final SiteData site;
	private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
	private final Map<String, Conversation> byChat = new HashMap<String, Conversation>();
	private final List<JSONObject> leftMessages = new ArrayList<JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int counter = 0;

	public ChatService(StandIn standIn)
	{
		this.standIn = standIn;
		this.site = standIn.site;
	}

	/** The visitor front and the file server on the stand-in's HTTPS server. */
	void addHandlers()
	{
		standIn.addHttpHandler("/visitor/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String reply;
				try
				{
					reply = visitor(exchange.getRequestURI().getPath().substring("/visitor/".length()), StandIn.query(exchange),
							exchange.getRequestBody().readAllBytes());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					reply = null;
				}
				StandIn.reply(exchange, reply == null ? 404 : 200, reply == null ? "" : reply);
			}
		});
		standIn.addHttpHandler("/file/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> query = StandIn.query(exchange);
				if (exchange.getRequestURI().getPath().endsWith("/upload"))
				{
					String url = storeFile(exchange.getRequestBody().readAllBytes(), query.get("filename"));
					StandIn.reply(exchange, 200, "{\"url\":\"" + url + "\"}");
					return;
				}
				byte[] file;
				synchronized (ChatService.this)
				{
					file = files.get(query.get("file"));
				}
				if (file == null)
				{
					StandIn.reply(exchange, 404, "");
					return;
				}
				exchange.sendResponseHeaders(200, file.length);
				exchange.getResponseBody().write(file);
				exchange.close();
			}
		});
	}

	@Override
	public synchronized void onMessage(String clientId, String mqttClientId, String method, JSONArray params)
	{
		try
		{
			String chatId = params.optString(0);
			if ("remoteStartChat".equals(method))
			{
				startChat(clientId, chatId, params.optString(1), params.optString(2), params.optInt(4), params.optString(5));
				return;
			}
			Conversation c = byChat.get(chatId);
			Member member = c == null ? null : c.members.get(chatId);
			if (member == null)
			{
				System.out.println("[stand-in] " + method + " for an unknown chat " + chatId);
				if ("remoteSendMessage".equals(method))
				{
					standIn.send(clientId, "onMessageResult", chatId, params.getJSONObject(1).optString("msgid"), false);
				}
				return;
			}
			if ("remoteSendMessage".equals(method))
			{
				JSONObject message = params.getJSONObject(1);
				if (!known(c, message.optString("msgid")))
				{
					say(c, member.userId, message, member.chatId);
				}
				standIn.send(clientId, "onMessageResult", chatId, message.optString("msgid"), true);
			}
			else if ("remoteRequest".equals(method))
			{
				request(c, member, params.getJSONObject(1));
			}
			else if ("remoteLeaveMessage".equals(method))
			{
				JSONObject fields = params.getJSONObject(1);
				leaveMessage(c.visitorId, c.agentId, fields);
				standIn.send(clientId, "onServerEvent", chatId, "leavemessage", "ok");
			}
			else if ("remoteSetSilent".equals(method))
			{
				member.silent = params.optBoolean(1);
			}
			else if ("remoteCloseChat".equals(method))
			{
				c.members.remove(chatId);
				byChat.remove(chatId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClientGone(String mqttClientId)
	{
		// A chat client keeps its sessions: its topic stays the same when it comes back.
	}

	/** The conversations by id, oldest first. */
	public synchronized List<Conversation> conversations()
	{
		return new ArrayList<Conversation>(conversations.values());
	}

	/** The left messages, {siteid, visitorid, agentid, name, phone, email, message, sessionkey, sessionvalue, time, status 0}. */
	public synchronized List<JSONObject> leftMessages()
	{
		return leftMessages;
	}

	private void startChat(String clientId, String chatId, String settingId, String userId, int model, String transferId) throws Exception
	{
		String visitorId = model == 1 ? settingId : userId;
		Conversation c = conversations.get(transferId);
		if (c == null)
		{
			c = conversation(visitorId, model == 1 ? userId : (site.agentOf(settingId) != null ? settingId : null));
		}
		Member member = new Member();
		member.clientId = clientId;
		member.chatId = chatId;
		member.userId = userId;
		c.members.put(chatId, member);
		byChat.put(chatId, c);
		standIn.send(clientId, "onChatState", chatId, 1);
		standIn.send(clientId, "onUserJoinChat", chatId, new JSONObject().put("uid", c.visitorId).put("uname", c.visitorName));
		if (c.source != -1)
		{
			standIn.send(clientId, "onVisitorSource", chatId, c.source, c.visitorId);
		}
		if (c.agentId != null)
		{
			JSONObject agent = site.agentOf(c.agentId);
			standIn.send(clientId, "onUserJoinChat", chatId, new JSONObject().put("uid", c.agentId).put("uname", agent == null ? c.agentId
					: agent.getString("externalname")).put("usericon", agent == null ? "" : agent.optString("usericon", "")));
		}
		standIn.send(clientId, "onChatNotice", chatId, receiving(c), 1, "");
		standIn.send(clientId, "onEvaluationItems", chatId, 22, settingId, leaveForm());
		standIn.send(clientId, "onMessages", chatId, new JSONArray(c.messages));
	}

	/**
	 * The agents present and receiving in the conversation, -1 when none: its agent while logged in,
	 * and the agents whose chat clients are in it and not silent.
	 */
	private int receiving(Conversation c) throws Exception
	{
		Set<String> agents = new HashSet<String>();
		if (c.agentId != null && standIn.agents.status(c.agentId) != 0)
		{
			agents.add(c.agentId);
		}
		for (Member member : c.members.values())
		{
			if (!member.silent && site.agentOf(member.userId) != null)
			{
				agents.add(member.userId);
			}
		}
		return agents.isEmpty() ? -1 : agents.size();
	}

	private void request(Conversation c, Member member, JSONObject req) throws Exception
	{
		int type = req.optInt("msgtype");
		if (type == 22)
		{
			standIn.send(member.clientId, "onEvaluationItems", member.chatId, 22, c.visitorId, leaveForm());
		}
		else if (type == 53)
		{
			c.evaluation = req.put("from", member.userId);
			JSONArray evaluate = new JSONArray().put(new JSONObject().put("value", new JSONObject().put("value", req.optInt("evaluatescore"))))
					.put(new JSONObject().put("name", "problem").put("value", new JSONObject().put("value", req.optInt("problemid"))))
					.put(new JSONObject().put("value", req.optString("proposal")));
			JSONObject params = new JSONObject().put("type", "5").put("msgtype", "3").put("result", "").put("evaluate", evaluate.toString());
			say(c, member.userId, params, null);
		}
		else if (type == 51)
		{
			// the evaluation request, from the agent to the visitor
			say(c, member.userId, new JSONObject().put("type", "5").put("msgtype", "51"), member.chatId);
		}
		else if (type == 515)
		{
			c.summary = new JSONObject().put("content", req.optString("content")).put("settingid", req.optString("settingid"))
					.put("from", member.userId);
		}
		else if (type == 56 && req.optInt("status") == 1)
		{
			c.transferAccepted = true;
		}
		else if (type == 56)
		{
			transfer(c, member, req.optString("srcid"), req.optInt("transfertype"), req.optString("content"));
		}
	}

	/** Hands the visitor to an agent (its full id) or to an agent of a group (its group id). */
	private void transfer(Conversation c, Member member, String target, int type, String reason) throws Exception
	{
		String targetId = site.agentOf(target) != null ? target : agentOfGroup(target, member.userId);
		if (targetId == null || targetId.equals(c.agentId))
		{
			standIn.send(member.clientId, "onTransferAction", member.chatId, c.visitorId, "", type, 2, target, c.id, reason, "");
			return;
		}
		c.transferredFrom = c.agentId;
		c.transferAccepted = false;
		c.agentId = targetId;
		JSONObject guest = guest(c);
		synchronized (standIn.agents)
		{
			standIn.agents.recents(targetId).put(c.visitorId, guest);
			toAgent(targetId, "onNotifyTransferSession", c.id, member.userId, c.visitorId, 2, reason, "");
			// the notice names the visitor by id only: who he is follows
			toAgent(targetId, "onUserChanged", c.visitorId, guest);
		}
		standIn.send(member.clientId, "onTransferAction", member.chatId, c.visitorId, "", type, 1, targetId, c.id, reason, "");
	}

	/** An agent of the group other than the one handing over, one logged in first. */
	private String agentOfGroup(String groupId, String except) throws Exception
	{
		String found = null;
		for (JSONObject agent : site.agents.values())
		{
			String fullId = site.fullId(agent.getString("userid"));
			JSONArray groups = agent.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++)
			{
				if (groups.getString(i).equals(groupId) && !fullId.equals(except))
				{
					if (standIn.agents.status(fullId) != 0)
					{
						return fullId;
					}
					found = found == null ? fullId : found;
				}
			}
		}
		return found;
	}

	/**
	 * A message into the conversation from userId: to the other chat clients in it, and, from the
	 * visitor, to the agent.
	 */
	private void say(Conversation c, String userId, JSONObject params, String fromChatId) throws Exception
	{
		if (!params.has("msgid"))
		{
			params.put("msgid", "s" + (++counter));
		}
		params.put("settingid", c.visitorId).put("sessionid", c.id);
		JSONObject user;
		JSONObject agent = site.agentOf(userId);
		if (agent != null)
		{
			user = new JSONObject().put("externalname", agent.getString("externalname")).put("nickname", agent.getString("nickname"))
					.put("username", agent.getString("userid")).put("usericon", agent.optString("usericon", ""));
		}
		else
		{
			user = new JSONObject().put("username", c.visitorName);
		}
		JSONObject message = new JSONObject().put("userid", userId).put("user", user).put("time", System.currentTimeMillis()).put("params", params);
		c.messages.add(message);
		for (Member member : c.members.values())
		{
			if (!member.chatId.equals(fromChatId))
			{
				standIn.send(member.clientId, "onMessage", member.chatId, message);
			}
		}
		if (userId.equals(c.visitorId))
		{
			reachAgent(c, msgXml(params), params.optString("msg", ""));
		}
	}

	/** The visitor's news to the agent: its recents and onUserChat, or a push while it is off. */
	private void reachAgent(Conversation c, String msgXml, String text) throws Exception
	{
		if (c.agentId == null)
		{
			return;
		}
		JSONObject guest = guest(c);
		synchronized (standIn.agents)
		{
			standIn.agents.recents(c.agentId).put(c.visitorId, guest);
			if (toAgent(c.agentId, "onUserChat", c.visitorId, guest, c.id, msgXml))
			{
				return;
			}
		}
		standIn.push.visitorMessage(site.siteId, c.agentId, c.visitorId, c.visitorName, text);
	}

	/** Sends to the agent while it is on the agent connection; false while it is off. */
	private boolean toAgent(String agentId, String method, Object... params)
	{
		AgentService.Session session = standIn.agents.session(agentId);
		if (session == null || !session.connected)
		{
			return false;
		}
		standIn.send(session.clientId, method, params);
		return true;
	}

	/** The visitor as the agent side lists it (JsonParser.parseGuestUser). */
	private JSONObject guest(Conversation c) throws Exception
	{
		return new JSONObject().put("userid", c.visitorId).put("username", c.visitorName).put("usertype", "0").put("age", 0).put("sex", 0)
				.put("status", 1).put("level", 0).put("updaterecenttime", System.currentTimeMillis()).put("isreport", 0);
	}

	/** <msg type=".." msgid=".." ...>text</msg>, the form ChatUtils.parseMsgXml reads. */
	private static String msgXml(JSONObject params) throws Exception
	{
		StringBuilder xml = new StringBuilder("<msg");
		for (Iterator<String> keys = params.keys(); keys.hasNext();)
		{
			String key = keys.next();
			if (!"msg".equals(key))
			{
				xml.append(' ').append(key).append("=\"").append(plain(params.getString(key))).append('"');
			}
		}
		return xml.append('>').append(plain(params.optString("msg", ""))).append("</msg>").toString();
	}

	/** The reader escapes every '&' itself, so markup characters are kept out instead. */
	private static String plain(String text)
	{
		return text.replace('<', '＜').replace('>', '＞').replace('"', '＂');
	}

	private Conversation conversation(String visitorId, String agentId)
	{
		for (Conversation c : conversations.values())
		{
			if (c.visitorId.equals(visitorId))
			{
				c.agentId = c.agentId == null ? agentId : c.agentId;
				return c;
			}
		}
		Conversation c = new Conversation();
		c.id = "c" + (++counter);
		c.visitorId = visitorId;
		c.visitorName = visitorId;
		c.agentId = agentId;
		conversations.put(c.id, c);
		return c;
	}

	private boolean known(Conversation c, String msgId)
	{
		for (JSONObject message : c.messages)
		{
			if (msgId.equals(message.optJSONObject("params").optString("msgid")))
			{
				return true;
			}
		}
		return false;
	}

	private JSONArray leaveForm() throws Exception
	{
		JSONArray form = new JSONArray();
		for (String[] field : LEAVE_FORM)
		{
			form.put(new JSONObject().put("title", field[0]).put("required", Integer.parseInt(field[1])).put("visible", Integer.parseInt(field[2])));
		}
		return form;
	}

	private void leaveMessage(String visitorId, String agentId, JSONObject fields) throws Exception
	{
		fields.put("siteid", site.siteId).put("visitorid", visitorId).put("agentid", agentId).put("time", System.currentTimeMillis()).put("status", 0);
		leftMessages.add(fields);
		int untreated = 0;
		for (JSONObject left : leftMessages)
		{
			untreated += left.optInt("status") == 0 ? 1 : 0;
		}
		standIn.agents.setUntreatedLeaveMsgs(untreated);
	}

	private synchronized String storeFile(byte[] body, String name)
	{
		String id = "f" + (++counter) + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
		files.put(id, body);
		return standIn.httpsBase() + "file/download?file=" + id;
	}

	/**
	 * The visitor front. enter?siteid&visitorid&name[&agent][&source]: {"chatsessionid", "agent"};
	 * say?chatsessionid&text; image?chatsessionid&filename, voice?chatsessionid&duration and
	 * video?chatsessionid&filename with the file as the POST body; leavemsg?siteid&visitorid&name&phone&email&message;
	 * read?chatsessionid[&since]: {"messages": [{index, userid, type, text, url, time, msgid}] of
	 * the others, "agents": those present and not silent, "next"}. Null for a bad request.
	 */
	private synchronized String visitor(String action, Map<String, String> q, byte[] body) throws Exception
	{
		if ("enter".equals(action) || "leavemsg".equals(action))
		{
			if (!site.siteId.equals(q.get("siteid")) || q.get("visitorid") == null)
			{
				return null;
			}
			if ("leavemsg".equals(action))
			{
				leaveMessage(q.get("visitorid"), null, new JSONObject().put("name", q.get("name")).put("phone", q.get("phone"))
						.put("email", q.get("email")).put("message", q.get("message")));
				return "{\"result\":\"ok\"}";
			}
			String agent = q.get("agent");
			Conversation c = conversation(q.get("visitorid"), agent == null ? firstAgent() : agent.contains(SiteData.AGENT_MARK) ? agent : site.fullId(agent));
			c.source = q.get("source") == null ? c.source : Integer.parseInt(q.get("source"));
			if (q.get("name") != null && !q.get("name").equals(c.visitorName))
			{
				c.visitorName = q.get("name");
				// A visitor the agent already lists is told to it under the new name.
				if (standIn.agents.recents(c.agentId).containsKey(c.visitorId))
				{
					toAgent(c.agentId, "onUserChanged", c.visitorId, guest(c));
				}
			}
			for (Member member : c.members.values())
			{
				standIn.send(member.clientId, "onUserJoinChat", member.chatId, new JSONObject().put("uid", c.visitorId).put("uname", c.visitorName));
			}
			// Entering is a system notice (type 5, msgtype 0) without text.
			reachAgent(c, "<msg type=\"5\" settingid=\"" + plain(c.visitorId) + "\" sessionid=\"" + c.id + "\"><msgtype>0</msgtype></msg>", "");
			return new JSONObject().put("chatsessionid", c.id).put("agent", c.agentId).toString();
		}
		Conversation c = conversations.get(q.get("chatsessionid"));
		if (c == null)
		{
			return null;
		}
		if ("say".equals(action))
		{
			say(c, c.visitorId, new JSONObject().put("type", "1").put("msg", q.get("text")), null);
		}
		else if ("image".equals(action) || "voice".equals(action) || "video".equals(action))
		{
			String name = q.get("filename") == null ? "voice.amr" : q.get("filename");
			String url = storeFile(body, name);
			JSONObject params = new JSONObject().put("url", url);
			if ("image".equals(action))
			{
				params.put("type", "2").put("sourceurl", url).put("oldfile", name).put("size", String.valueOf(body.length))
						.put("extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
			}
			else if ("video".equals(action))
			{
				params.put("type", "8").put("sourceurl", url);
			}
			else
			{
				params.put("type", "6").put("duration", q.get("duration") == null ? "1" : q.get("duration"));
			}
			say(c, c.visitorId, params, null);
		}
		else if ("read".equals(action))
		{
			int since = q.get("since") == null ? 0 : Integer.parseInt(q.get("since"));
			JSONArray messages = new JSONArray();
			for (int i = since; i < c.messages.size(); i++)
			{
				JSONObject message = c.messages.get(i);
				JSONObject params = message.getJSONObject("params");
				if (!c.visitorId.equals(message.getString("userid")))
				{
					messages.put(new JSONObject().put("index", i).put("userid", message.getString("userid")).put("type", params.optString("type"))
							.put("text", params.optString("msg", "")).put("url", params.optString("sourceurl", params.optString("url", "")))
							.put("time", message.getLong("time")).put("msgid", params.optString("msgid")));
				}
			}
			JSONArray agents = new JSONArray();
			for (Member member : c.members.values())
			{
				if (!member.silent && !c.visitorId.equals(member.userId))
				{
					agents.put(member.userId);
				}
			}
			return new JSONObject().put("messages", messages).put("agents", agents).put("next", c.messages.size()).toString();
		}
		else
		{
			return null;
		}
		return "{\"result\":\"ok\"}";
	}

	/** The first agent of the site logged in on the agent side, else the first of site.json. */
	private String firstAgent() throws Exception
	{
		String first = null;
		for (JSONObject agent : site.agents.values())
		{
			String fullId = site.fullId(agent.getString("userid"));
			if (standIn.agents.status(fullId) != 0)
			{
				return fullId;
			}
			first = first == null ? fullId : first;
		}
		return first;
	}
}
