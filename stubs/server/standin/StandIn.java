// Stand-in for the site's servers on 127.0.0.1: the HTTPS server with the flash server and the MQTT broker.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.xiaoneng.standin.push.PushStandIn;

/**
 * Stands in for the site's servers, on 127.0.0.1 only: the HTTPS server (the flash server that
 * hands out the addresses of the other parts, and the site's HTTP parts) and the MQTT broker that
 * carries the JSON-RPC messages between the app and the server logic (the services). A client
 * publishes to "S/<service>/<clientId>" and gets its answers on "C/<clientId>"; "S/WILL/<id>" and
 * a lost connection tell the services that a client has gone. The protocol is listed in the
 * README.
 */
public class StandIn
{
	public static final String HOST = "127.0.0.1";
	/** The flash server's port, named by res/raw/t2dconfig.xml. */
	public static final int HTTPS_PORT = 18080;
	private static final String KEYSTORE = "standin.p12";
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	/** A part of the server logic, reached by the topics "S/<name>/<clientId>". */
	public interface Service
	{
		void onMessage(String clientId, String mqttClientId, String method, JSONArray params);

		void onClientGone(String mqttClientId);
	}

	private static StandIn inProcess;

	public final SiteData site;
	public final AgentService agents;
	public final ChatService chats;
	/** What the agent's system URLs name, under /agent/. */
	public final AgentSystemUrls systemUrls = new AgentSystemUrls(this);
	/** The push side, at the flash-server list's "xpushim" and "xpushthirdpush" addresses. */
	public final PushStandIn push = new PushStandIn();
	/** The manage server's left messages, their handling and the tracking server. */
	public final BackOffice office = new BackOffice(this);
	private final Map<String, Service> services = Collections.synchronizedMap(new HashMap<String, Service>());
	private HttpsServer https;
	private Server broker;
	private int mqttPort;

	public StandIn(SiteData site)
	{
		this.site = site;
		this.agents = new AgentService(this);
		services.put("T2D", agents);
		this.chats = new ChatService(this);
		services.put("TCHAT", chats);
	}

	/** The stand-in of this process, started on first use; the app's HTTPS trusts it. */
	public static synchronized StandIn startInProcess() throws Exception
	{
		if (inProcess == null)
		{
			StandIn standIn = new StandIn(SiteData.load());
			standIn.start();
			inProcess = standIn;
		}
		trustItself();
		return inProcess;
	}

	public static void main(String[] args) throws Exception
	{
		StandIn standIn = new StandIn(SiteData.load());
		standIn.start();
		System.out.println("Stand-in servers: flash server " + standIn.httpsBase() + "flashserver, MQTT " + standIn.mqttAddress()
				+ ", push " + standIn.push.imAddress() + ", site " + standIn.site.siteId);
		Thread.currentThread().join();
	}

	public void start() throws Exception
	{
		SSLContext ssl = sslContext();
		https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
		https.createContext("/flashserver", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				Map<String, String> query = query(exchange);
				reply(exchange, 200, site.siteId.equals(query.get("siteid")) ? flashServerXml()
						: "im_onGetFlashServer('cannot get data', '-1')");
			}
		});
		chats.addHandlers();
		office.addHandlers();
		https.createContext("/agent/", systemUrls);
		https.start();
		push.start();

		mqttPort = freePort();
		Properties props = new Properties();
		props.setProperty("host", HOST);
		props.setProperty("port", String.valueOf(mqttPort));
		props.setProperty("websocket_port", "disabled");
		props.setProperty("allow_anonymous", "false");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("immediate_buffer_flush", "true");
		// Off, or the broker reports itself to an outside host at start (and that request races
		// trustItself() for HttpsURLConnection's default socket factory).
		props.setProperty("telemetry_enabled", "false");
		props.setProperty("netty.mqtt.message_size", "262144");
		broker = new Server();
		final String user = site.broker.getString("user");
		final String password = site.broker.getString("password");
		broker.startServer(new MemoryConfig(props), Collections.<InterceptHandler>singletonList(new Router()), null,
				new IAuthenticator()
				{
					@Override
					public boolean checkValid(String clientId, String username, byte[] pwd)
					{
						return user.equals(username) && pwd != null && password.equals(new String(pwd, StandardCharsets.UTF_8));
					}
				}, null);
	}

	public void stop()
	{
		if (broker != null)
		{
			broker.stopServer();
		}
		if (https != null)
		{
			https.stop(0);
		}
		push.stop();
	}

	public void addService(String name, Service service)
	{
		services.put(name, service);
	}

	/** Lets a part add its HTTP handlers, e.g. "/manage/". */
	public void addHttpHandler(String path, HttpHandler handler)
	{
		https.createContext(path, handler);
	}

	public String httpsBase()
	{
		return "https://" + HOST + ":" + HTTPS_PORT + "/";
	}

	public String mqttAddress()
	{
		return "tcp://" + HOST + ":" + mqttPort;
	}

	/** Drops a client's MQTT connection, as a network loss would. */
	public boolean dropClient(String mqttClientId)
	{
		return broker.disconnectClient(mqttClientId);
	}

	/** Sends {"method":..,"params":[..]} to the client's topic "C/<clientId>". */
	public void send(String clientId, String method, Object... params)
	{
		JSONObject message = new JSONObject();
		try
		{
			message.put("method", method);
			JSONArray list = new JSONArray();
			for (Object param : params)
			{
				list.put(param == null ? JSONObject.NULL : param);
			}
			message.put("params", list);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		System.out.println("[stand-in] -> C/" + clientId + " " + message);
		broker.internalPublish(MqttMessageBuilders.publish().topicName("C/" + clientId).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8)))
				.build(), "standin");
	}

	private String flashServerXml()
	{
		String mqtt = mqttAddress();
		String base = httpsBase();
		Map<String, String> parts = new LinkedHashMap<String, String>();
		parts.put("t2dmqttserver", mqtt);
		parts.put("tchatmqttserver", mqtt);
		parts.put("crmserver", base + "crm/");
		parts.put("manageserver", base + "manage/");
		parts.put("fileserver", base + "file/");
		parts.put("t2dstatus", base + "t2dstatus/");
		parts.put("xpushim", push.imAddress());
		parts.put("xpushthirdpush", push.thirdPushAddress());
		parts.put("trailserver", base + "trail/");
		// No white space between the elements: some of the app's parsers key stray text by the
		// last element.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><flashserver>");
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			xml.append("<").append(part.getKey()).append(">").append(part.getValue()).append("</").append(part.getKey()).append(">");
		}
		return xml.append("</flashserver>").toString();
	}

	/** Routes what clients publish to the services. */
	private class Router extends AbstractInterceptHandler
	{
		@Override
		public String getID()
		{
			return "standin";
		}

		@Override
		public void onPublish(InterceptPublishMessage msg)
		{
			try
			{
				String[] topic = msg.getTopicName().split("/", 3);
				String body = msg.getPayload().toString(StandardCharsets.UTF_8);
				System.out.println("[stand-in] <- " + msg.getTopicName() + " " + body);
				if (topic.length < 3 || !"S".equals(topic[0]))
				{
					return;
				}
				if ("WILL".equals(topic[1]))
				{
					clientGone(topic[2]);
					return;
				}
				Service service = services.get(topic[1]);
				JSONObject json = new JSONObject(body);
				if (service != null)
				{
					service.onMessage(topic[2], msg.getClientID(), json.optString("method"), json.optJSONArray("params"));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				msg.getPayload().release();
			}
		}

		@Override
		public void onConnectionLost(InterceptConnectionLostMessage msg)
		{
			clientGone(msg.getClientID());
		}

		@Override
		public void onSessionLoopError(Throwable error)
		{
			error.printStackTrace();
		}
	}

	private void clientGone(String mqttClientId)
	{
		Service[] all;
		synchronized (services)
		{
			all = services.values().toArray(new Service[0]);
		}
		for (Service service : all)
		{
			service.onClientGone(mqttClientId);
		}
	}

	/**
	 * Makes this JVM's HttpsURLConnection trust the stand-in's certificate. The JDK's own TLS is
	 * used, whatever security providers Robolectric has put first.
	 */
	public static void trustItself() throws Exception
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext().getSocketFactory());
	}

	private static SSLContext sslContext() throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		InputStream in = StandIn.class.getResourceAsStream(KEYSTORE);
		try
		{
			keys.load(in, KEYSTORE_PASSWORD);
		}
		finally
		{
			in.close();
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
		trusted.load(null, null);
		Certificate certificate = keys.getCertificate("standin");
		trusted.setCertificateEntry("standin", certificate);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, KEYSTORE_PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	public static Map<String, String> query(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	public static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static int freePort() throws java.io.IOException
	{
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST));
		try
		{
			return socket.getLocalPort();
		}
		finally
		{
			socket.close();
		}
	}

	private static java.util.concurrent.ThreadFactory daemonThreads()
	{
		return new java.util.concurrent.ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "standin-http");
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
