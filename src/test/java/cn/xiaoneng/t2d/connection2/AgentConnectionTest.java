package cn.xiaoneng.t2d.connection2;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.mqtt.MQTTConnection;
import cn.xiaoneng.network.connection.AppConnection;
import cn.xiaoneng.network.connection.AppConnectionListener;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.ServerInfoParser;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.t2dui.api.ListCallback;
import cn.xiaoneng.t2dui.api.LoginListener;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import standin.StandIn;

/**
 * The agent's login as the app starts it (SdkFacadeImpl.login), against the stand-in: flash-server
 * list over HTTPS, MQTT, JSON-RPC, the server's events at MessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentConnectionTest
{
	private static final String SITE = "kf_1000";

	private StandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		standIn = StandIn.startInProcess();
		// from no login and no connection left by earlier tests (the chat's included), as after a logout
		logOut();
	}

	/** Out of the push mode, then logged out. */
	@After
	public void logOut()
	{
		SessionManager.offlineMode = false;
		AgentScreens.logOut();
	}

	@Test
	public void loginGivesTheAgentThenItsUserCodeAndRecentVisitors() throws Exception
	{
		final String agent = SITE + "_ISME9754_T2D_lily";
		standIn.agents.recents(agent).put("guest1", new JSONObject("{\"userid\":\"guest1\",\"username\":\"Visitor 1\",\"usertype\":\"wap\","
				+ "\"status\":1,\"level\":0,\"updaterecenttime\":1700000000000}"));
		standIn.agents.recents(agent).put("guest5", new JSONObject("{\"userid\":\"guest5\",\"username\":\"Visitor 5\",\"status\":1,\"usertrail\":\"\"}"));
		login("lily", "lily123");

		// with the visitors the stand-in keeps from earlier tests
		await("guest1 in the list", () -> visitor("guest1") != null);
		assertEquals("Visitor 1", visitor("guest1").getUserName());
		assertEquals("Visitor 5", visitor("guest5").getUserName());
		assertEquals(1, GlobalParams.loginUser.status);
		assertEquals(standIn.push.imAddress(), GlobalParams.xpushImServer);
	}

	@Test
	public void agentChangesItsStatusRefusesAVisitorAndGetsTheTransferGroups() throws Exception
	{
		String agent = SITE + "_ISME9754_T2D_admin";
		standIn.agents.recents(agent).put("guest2", new JSONObject("{\"userid\":\"guest2\",\"username\":\"Visitor 2\",\"status\":1}"));
		login("admin", "admin123");
		await("guest2 in the list", () -> visitor("guest2") != null);

		T2DConnectionManager.getInstance().requestUpdateUserInfo("{\"status\":3}");
		await("the status changed", () -> GlobalParams.loginUser.status == 3);

		T2DConnectionManager.getInstance().requestUserManager(1, "guest2");
		await("guest2 refused", () -> visitor("guest2").getStatus() == 0);

		final BlockingQueue<ArrayList<ConsultCategory>> lists = new LinkedBlockingQueue<ArrayList<ConsultCategory>>();
		MessageHandler.getInstance().setAdministrationCallback(new ListCallback()
		{
			@Override
			public void onListLoaded(int type, ArrayList<ConsultCategory> list)
			{
				lists.add(list);
			}
		});
		T2DConnectionManager.getInstance().requestTransferUserList(0);
		ArrayList<ConsultCategory> list = lists.poll(30, TimeUnit.SECONDS);
		ConsultInfo group = list.get(0).getGroups().get(0);
		// the first agent group and its other agent
		assertEquals("g1", group.getGroupId());
		assertEquals("lily", group.getUserList().get(0).getUserName());
	}

	@Test
	public void droppedOrClosedConnectionIsRegainedWithTheLoginSession() throws Exception
	{
		final String agent = SITE + "_ISME9754_T2D_tom";
		login("tom", "tom123");
		String sessionId = standIn.agents.session(agent).sessionId;
		// the app in push mode, as after its screen went off
		SessionManager.offlineMode = true;

		// a visitor comes meanwhile: the regained connection brings the list with it
		standIn.agents.recents(agent).put("guest3", new JSONObject("{\"userid\":\"guest3\",\"username\":\"Visitor 3\",\"status\":1}"));
		assertTrue(standIn.dropClient(standIn.agents.session(agent).mqttClientId));
		await("guest3 in the regained list", () -> visitor("guest3") != null);
		assertEquals(sessionId, standIn.agents.session(agent).sessionId);
		assertTrue(standIn.agents.session(agent).connected);

		// back 10 s after the screen went off: the background timeout closed the connection, and
		// the screen shown again regains the login (BaseActivity.onResume)
		SessionManager.offlineMode = true;
		AppGlobals.clearAppResources();
		standIn.agents.recents(agent).put("guest4", new JSONObject("{\"userid\":\"guest4\",\"username\":\"Visitor 4\",\"status\":1}"));
		MessageHandler.getInstance();
		T2DConnectionManager.getInstance().requestUserRegain();
		await("guest4 in the regained list", () -> visitor("guest4") != null);
		assertEquals(sessionId, standIn.agents.session(agent).sessionId);
		// the regained login takes the visitor's changes
		T2DConnectionManager.getInstance().requestUserManager(1, "guest4");
		await("guest4 refused", () -> visitor("guest4").getStatus() == 0);
	}

	@Test
	public void serverListAnsweredWithNoContentFailsTheFetch() throws Exception
	{
		standIn.addHttpHandler("/nocontent", exchange -> StandIn.reply(exchange, 204, ""));
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		ServerInfoParser.getInstance().setCallback(new ServerInfoParser.Callback()
		{
			@Override
			public void onSuccess(Map<String, String> map)
			{
				results.add("success");
			}

			@Override
			public void onError(String errorCode)
			{
				results.add(errorCode);
			}
		});
		ServerInfoParser.getInstance().requestServerAddress(standIn.httpsBase() + "nocontent", "flashserver");
		assertEquals("10000", results.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void twoAppsOnOneClientTopicBothGetItsMessages() throws Exception
	{
		MQTTConnection mqtt = new MQTTConnection("twoapps", standIn.mqttAddress());
		BlockingQueue<String> agentSide = new LinkedBlockingQueue<String>();
		BlockingQueue<String> chatSide = new LinkedBlockingQueue<String>();
		AppConnection agent = new AppConnection(mqtt, "T2D", "twoapps", receiver(agentSide));
		AppConnection chat = new AppConnection(mqtt, "TCHAT", "twoapps", receiver(chatSide));
		assertEquals("2", agentSide.poll(30, TimeUnit.SECONDS));

		standIn.send("twoapps", "hello");
		String hello = "{\"method\":\"hello\",\"params\":[]}";
		assertEquals(hello, agentSide.poll(30, TimeUnit.SECONDS));
		assertEquals("2", chatSide.poll(30, TimeUnit.SECONDS));
		assertEquals(hello, chatSide.poll(30, TimeUnit.SECONDS));
		agent.disconnect();
		chat.disconnect();
	}

	/** Queues "2" once connected, then the messages. */
	private static AppConnectionListener receiver(final BlockingQueue<String> queue)
	{
		return new AppConnectionListener()
		{
			@Override
			public void onConnectStatus(int status)
			{
				if (status == 2)
				{
					queue.add("2");
				}
			}

			@Override
			public void onPublish(String message)
			{
				queue.add(message);
			}

			@Override
			public void onPublishHandler(boolean success, String message)
			{
			}
		};
	}

	/**
	 * Logs in and waits for MessageHandler to hand the result to the LoginListener, then for the
	 * user code, which comes once MessageHandler has taken in the login.
	 */
	private void login(String name, String password) throws Exception
	{
		final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		SdkFacadeImpl.getInstance().login(SITE, name, password, new LoginListener()
		{
			@Override
			public void onConnectResult(boolean success, String failedReasonId, String failedReason)
			{
				results.add(success);
			}
		});
		assertEquals(true, results.poll(30, TimeUnit.SECONDS));
		final String agent = SITE + "_ISME9754_T2D_" + name;
		await("the user code", () -> standIn.agents.session(agent).userCode.equals(GlobalParams.ConfigConstants.token));
	}

	/** The visitor in the agent's recent list, or null. */
	private static UserInfo visitor(String id)
	{
		while (true)
		{
			try
			{
				for (UserInfo user : MessageHandler.getInstance().recentUserList)
				{
					if (id.equals(user.getUserId()))
					{
						return user;
					}
				}
				return null;
			}
			catch (ConcurrentModificationException e)
			{
				// the list changed on the connection's thread while it was read: read it again
			}
		}
	}
}
