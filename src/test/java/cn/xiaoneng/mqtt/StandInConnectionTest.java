package cn.xiaoneng.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.network.connection.AppConnection;
import cn.xiaoneng.network.connection.AppConnectionListener;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.JsonRpcMessage;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.util.XmlMapParser;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInConnectionTest
{
	private final BlockingQueue<JsonRpcMessage> received = new LinkedBlockingQueue<JsonRpcMessage>();
	private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

	@Test
	public void agentLogsInOverTheAddressesOfTheHttpsFlashServer() throws Exception
	{
		StandIn.startInProcess();
		String xml = HttpClient.get(ChatUtils.forceHttps("http://127.0.0.1:18080/flashserver") + "?siteid=kf_1000&from=androidapp");
		assertNotNull(xml);
		Map<String, String> servers = XmlMapParser.parseToMap(xml, null);
		assertTrue(servers.get("manageserver").endsWith("/"));

		MQTTConnectionManager.getInstance().init("phase_a", "kf_1000");
		AppConnection connection = new AppConnection(MQTTConnectionManager.getInstance().getMQTT(servers.get("t2dmqttserver")),
				"T2D", "phase_a", new AppConnectionListener()
				{
					public void onConnectStatus(int status)
					{
						statuses.add(status);
					}

					public void onPublish(String message)
					{
						received.add(new JsonRpcMessage(message));
					}

					public void onPublishHandler(boolean success, String message)
					{
					}
				});
		while (statuses.poll(20, TimeUnit.SECONDS) != 2)
		{
		}
		String id = "kf_1000_ISME9754_T2D_lily";
		connection.sendMessage(new JsonRpcMessage("remoteLogin", new String[] { id, "m1", "6", "wrong" }).toString());
		JsonRpcMessage refused = next("onLoginResult");
		assertEquals(false, refused.getParams().get(0));
		assertEquals("10001", refused.getParams().getString(2));

		connection.sendMessage(new JsonRpcMessage("remoteLogin", new String[] { id, "m1", "6", Md5Helper.md5Hex(id + "lily123" + "m1") }).toString());
		JsonRpcMessage login = next("onLoginResult");
		assertEquals(true, login.getParams().get(0));
		assertEquals(Integer.valueOf(1), new JSONObject(login.getParams().getString(1)).get("status"));
		assertEquals(32, next("onUserCode").getParams().getString(0).length());
		assertEquals("RECENTS", next("onUserList").getParams().getString(0));
		connection.disconnect();
	}

	private JsonRpcMessage next(String method) throws Exception
	{
		JsonRpcMessage message = received.poll(20, TimeUnit.SECONDS);
		assertNotNull(method, message);
		assertEquals(method, message.getMethod());
		return message;
	}
}
