// Stand-in for the site's back office: the manage server's left messages and the tracking server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the site's back office on the stand-in's HTTPS server: the manage server's
 * left-message list (the flash-server list's "manageserver", api.php?m=API&a=getLeaveMessage), the
 * handle request of a left message (at the agent's "get_untreated_leavemsg_num" address cut before
 * "?", c=message&m=message_save) and the tracking server that takes the app's feedback (named by
 * res/raw/t2dwebpageconfig.xml). The left messages are the chat side's ({@link ChatService#leftMessages()}),
 * their message id their place in that list, counted from 1.
 */
public class BackOffice
{
	private final StandIn standIn;
	/** The query of each tracking request, oldest first. */
	public final List<Map<String, String>> tracked = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public BackOffice(StandIn standIn)
	{
		this.standIn = standIn;
	}

	void addHandlers()
	{
		standIn.addHttpHandler("/manage/", new Part()
		{
			@Override
			String answer(String path, Map<String, String> q) throws Exception
			{
				return path.endsWith("/api.php") && "getLeaveMessage".equals(q.get("a")) ? leaveMessages(q.get("siteid")) : null;
			}
		});
		standIn.addHttpHandler("/agent/untreatedleavemsgnum", new Part()
		{
			@Override
			String answer(String path, Map<String, String> q) throws Exception
			{
				return "message".equals(q.get("c")) && "message_save".equals(q.get("m")) ? markHandled(q) : null;
			}
		});
		standIn.addHttpHandler("/track", new Part()
		{
			@Override
			String answer(String path, Map<String, String> q)
			{
				tracked.add(q);
				return "";
			}
		});
	}

	/** {"result":1,"return":[{msgid, phone, message, username, time, email, isread, deal, pageurl, kfid, userid, handletime, dealcontent (the reply's text)...}]} */
	private String leaveMessages(String siteId) throws Exception
	{
		JSONArray list = new JSONArray();
		synchronized (standIn.chats)
		{
			List<JSONObject> left = standIn.chats.leftMessages();
			for (int i = 0; i < left.size(); i++)
			{
				JSONObject m = left.get(i);
				if (!m.optString("siteid").equals(siteId))
				{
					continue;
				}
				String done = m.optInt("status") == 0 ? "0" : "1";
				JSONObject reply = m.has("reply") ? m.getJSONObject("reply") : new JSONObject();
				list.put(new JSONObject().put("msgid", String.valueOf(i + 1)).put("phone", m.optString("phone")).put("message", m.optString("message"))
						.put("username", m.optString("name")).put("time", String.valueOf(m.optLong("time"))).put("email", m.optString("email"))
						.put("isread", done).put("deal", done).put("country", "").put("province", "").put("city", "")
						.put("pageurl", m.optString("pageurl")).put("kfid", m.optString("agentid")).put("userid", m.optString("visitorid"))
						.put("handletime", m.optString("handletime"))
						.put("dealcontent", reply.optString("notecontent", reply.optString("email_content", reply.optString("restscontent")))));
			}
		}
		return new JSONObject().put("result", 1).put("return", list).toString();
	}

	/**
	 * lyidbs, sub_type note (notecontent, phonenumber), email (emailTo, email_content, email_title)
	 * or rests (restscontent): the message is handled and keeps the request as "reply"; the agents'
	 * untreated count follows. {"returndata":1}, or 0 for an unknown message.
	 */
	private String markHandled(Map<String, String> q) throws Exception
	{
		int untreated = 0;
		boolean found = false;
		synchronized (standIn.chats)
		{
			List<JSONObject> left = standIn.chats.leftMessages();
			for (int i = 0; i < left.size(); i++)
			{
				JSONObject m = left.get(i);
				if (String.valueOf(i + 1).equals(q.get("lyidbs")))
				{
					m.put("status", 1).put("handletime", String.valueOf(System.currentTimeMillis())).put("reply", new JSONObject(q));
					found = true;
				}
				untreated += m.optInt("status") == 0 ? 1 : 0;
			}
		}
		standIn.agents.setUntreatedLeaveMsgs(untreated);
		return new JSONObject().put("returndata", found ? 1 : 0).toString();
	}

	/** An HTTP part: the answer to a GET, or null for a bad request (404). */
	private abstract static class Part implements HttpHandler
	{
		abstract String answer(String path, Map<String, String> query) throws Exception;

		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			String reply;
			try
			{
				reply = answer(exchange.getRequestURI().getPath(), StandIn.query(exchange));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				reply = null;
			}
			StandIn.reply(exchange, reply == null ? 404 : 200, reply == null ? "" : reply);
		}
	}
}
