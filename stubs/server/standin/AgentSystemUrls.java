// Stand-in for the agent's system URLs (phrases, consult types, visitor sources with their icons).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for what the agent's system URLs name (the login reply's enterinfo.system_url, under
 * /agent/): the quick-reply phrases ("fastreply", <replymessage>) and the consult types
 * ("chatsummary", <consulttype>) from site.json as the app's XmlGroupParser reads them, and the
 * visitor sources ("visitorsource") from site.json with their icons, plain placeholder pictures
 * kept beside it (visitorsource/<name>_app.png, the name the app asks for). The app fetches no
 * other of these addresses; the left-message handling at the untreated-count address is
 * BackOffice's.
 */
public class AgentSystemUrls implements HttpHandler
{
	private final StandIn standIn;

	public AgentSystemUrls(StandIn standIn)
	{
		this.standIn = standIn;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String part = exchange.getRequestURI().getPath().substring("/agent/".length());
		if (part.startsWith("visitorsource/"))
		{
			byte[] png = new byte[0];
			try (InputStream icon = AgentSystemUrls.class.getResourceAsStream(part))
			{
				png = icon == null ? png : icon.readAllBytes();
			}
			exchange.sendResponseHeaders(png.length == 0 ? 404 : 200, png.length == 0 ? -1 : png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
			return;
		}
		Map<String, String> query = StandIn.query(exchange);
		String reply = null;
		try
		{
			if (!standIn.site.siteId.equals(query.get("siteid")))
			{
				reply = null;
			}
			else if ("fastreply".equals(part))
			{
				reply = groupsXml("replymessage", standIn.site.phrases, "phrases");
			}
			else if ("chatsummary".equals(part))
			{
				reply = groupsXml("consulttype", standIn.site.consultTypes, "types");
			}
			else if ("visitorsource".equals(part))
			{
				reply = visitorSources();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		StandIn.reply(exchange, reply == null ? 404 : 200, reply == null ? "" : reply);
	}

	/** {source id: {name, icon URL}}, as the app's SharePreferenceOperator.saveVisitorSources reads it. */
	private String visitorSources() throws Exception
	{
		JSONObject sources = new JSONObject();
		for (Iterator<String> ids = standIn.site.visitorSources.keys(); ids.hasNext();)
		{
			String id = ids.next();
			JSONObject source = new JSONObject(standIn.site.visitorSources.getJSONObject(id).toString());
			sources.put(id, source.put("icon", standIn.httpsBase() + "agent/visitorsource/" + source.getString("icon")));
		}
		return sources.toString();
	}

	/** <top><group id name><label id>text</label>...</group>...</top>, no white space between. */
	private static String groupsXml(String top, JSONArray groups, String items) throws Exception
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(top).append('>');
		for (int i = 0; i < groups.length(); i++)
		{
			JSONObject group = groups.getJSONObject(i);
			xml.append("<group id=\"").append(i + 1).append("\" name=\"").append(group.getString("group")).append("\">");
			JSONArray labels = group.getJSONArray(items);
			for (int j = 0; j < labels.length(); j++)
			{
				xml.append("<label id=\"").append(i + 1).append('_').append(j + 1).append("\">").append(labels.getString(j)).append("</label>");
			}
			xml.append("</group>");
		}
		return xml.append("</").append(top).append('>').toString();
	}
}
