// Stand-in for the site's push servers (the "xpushim" and "xpushthirdpush" addresses of the
// flash-server list), on 127.0.0.1 only. Own push: rooms per agent, keepalive, unread counts per
// visitor setting while the agent's room is connected and the agent is off the agent connection,
// pushes in the shape XPushManager.pollUnreadPushMessage reads, clears. Third-party push: every
// request is recorded, and a clear clears the count as on the own push server.
package cn.xiaoneng.standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Protocol: GET {@code <address>?data=<JSON-RPC {"method","params":[...]}>}, for the third-party
 * address with {@code platform=<name>} first. On /xpushim: roomConnect [siteId, userId,
 * rightExpirationTime, clientExpirationTime, clientId] and remoteKeepAlive [siteId, userId] answer
 * {"message":"{\"contents\":{settingId:[settingId, time, userId, unread, visitorName, text]}}"}
 * with the pushes not yet sent (a keepalive of a room not connected gets 404);
 * clearSettingUnReadMsgCount [siteId, userId, settingId] and roomDisconnect [siteId, userId]
 * answer {"result":"ok"}. A room stays connected while keepalives come within ROOM_TIMEOUT ms.
 */
public class PushStandIn
{
	public static final long ROOM_TIMEOUT = 30000;

	private static class Room
	{
		boolean connected;
		long lastSeen;
		boolean agentOnline;
		final Map<String, Integer> unread = new HashMap<String, Integer>();
		final Map<String, JSONArray> pending = new LinkedHashMap<String, JSONArray>();
	}

	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private final List<JSONObject> thirdPushRecords = new ArrayList<JSONObject>();
	private volatile HttpServer server;

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xpushim", exchange -> handle(exchange, false));
		server.createContext("/thirdpush", exchange -> handle(exchange, true));
		server.start();
	}

	/** Not synchronized: stopping waits for a request that may be waiting for this object. */
	public void stop()
	{
		HttpServer running = server;
		server = null;
		if (running != null)
		{
			running.stop(0);
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The flash-server list's "xpushim" value. */
	public String imAddress()
	{
		return "http://127.0.0.1:" + getPort() + "/xpushim";
	}

	/** The flash-server list's "xpushthirdpush" value. */
	public String thirdPushAddress()
	{
		return "http://127.0.0.1:" + getPort() + "/thirdpush";
	}

	/** Told by the agent side: while the agent is on the agent connection, nothing is counted. */
	public synchronized void setAgentOnline(String siteId, String userId, boolean online)
	{
		room(siteId, userId).agentOnline = online;
	}

	/**
	 * A visitor's message for the agent: counted and queued as a push when the agent's room is
	 * connected and the agent is off the agent connection. Returns whether it was.
	 */
	public synchronized boolean visitorMessage(String siteId, String userId, String settingId, String visitorName, String text)
	{
		Room room = room(siteId, userId);
		if (!isConnected(room) || room.agentOnline)
		{
			return false;
		}
		Integer count = room.unread.get(settingId);
		int unread = count == null ? 1 : count + 1;
		room.unread.put(settingId, unread);
		room.pending.put(settingId, new JSONArray().put(settingId).put(System.currentTimeMillis()).put(userId).put(unread)
				.put(visitorName).put(text));
		return true;
	}

	public synchronized boolean isRoomConnected(String siteId, String userId)
	{
		return isConnected(room(siteId, userId));
	}

	public synchronized int unreadCount(String siteId, String userId, String settingId)
	{
		Integer count = room(siteId, userId).unread.get(settingId);
		return count == null ? 0 : count;
	}

	/** Each third-party request as {"platform", "method", "params"}, oldest first. */
	public synchronized List<JSONObject> thirdPushRecords()
	{
		return new ArrayList<JSONObject>(thirdPushRecords);
	}

	private Room room(String siteId, String userId)
	{
		String key = siteId + "/" + userId;
		Room room = rooms.get(key);
		if (room == null)
		{
			room = new Room();
			rooms.put(key, room);
		}
		return room;
	}

	private boolean isConnected(Room room)
	{
		return room.connected && System.currentTimeMillis() - room.lastSeen < ROOM_TIMEOUT;
	}

	private void handle(HttpExchange exchange, boolean thirdPush) throws IOException
	{
		int status = 200;
		String reply;
		try
		{
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			JSONObject request = new JSONObject(query.get("data"));
			synchronized (this)
			{
				reply = answer(thirdPush ? query.get("platform") : null, request.optString("method"), request.getJSONArray("params"));
			}
			if (reply == null)
			{
				status = 404;
				reply = "{\"error\":\"room not connected\"}";
			}
		}
		catch (Exception e)
		{
			status = 400;
			reply = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String answer(String platform, String method, JSONArray params) throws Exception
	{
		if (platform != null)
		{
			thirdPushRecords.add(new JSONObject().put("platform", platform).put("method", method).put("params", params));
		}
		if ("clearSettingUnReadMsgCount".equals(method))
		{
			Room room = room(params.getString(0), params.getString(1));
			room.unread.remove(params.getString(2));
			room.pending.remove(params.getString(2));
			return "{\"result\":\"ok\"}";
		}
		if (platform != null)
		{
			return "{\"result\":\"ok\"}";
		}
		Room room = room(params.getString(0), params.getString(1));
		if ("roomConnect".equals(method))
		{
			room.connected = true;
		}
		else if ("roomDisconnect".equals(method))
		{
			room.connected = false;
			return "{\"result\":\"ok\"}";
		}
		else if (!"remoteKeepAlive".equals(method))
		{
			throw new IllegalArgumentException("unknown method " + method);
		}
		else if (!isConnected(room))
		{
			return null;
		}
		room.lastSeen = System.currentTimeMillis();
		JSONObject contents = new JSONObject();
		for (Map.Entry<String, JSONArray> push : room.pending.entrySet())
		{
			contents.put(push.getKey(), push.getValue());
		}
		room.pending.clear();
		return new JSONObject().put("message", new JSONObject().put("contents", contents).toString()).toString();
	}
}
