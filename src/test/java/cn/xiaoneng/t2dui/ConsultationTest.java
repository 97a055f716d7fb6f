/*
 * Tests the consultation tab, the list of recent visitors, against screens.standIn, with visitors
 * entering and speaking through the visitor front. Each test sets up recents or stored rows, logs
 * in through AgentScreens and awaits a string from screens.rows(), which renders each row as
 * name|latest words|unread count;. Another machine's chat client is played by an MQTT client on
 * the standIn broker, built with machine and fed with publish. Other tests cover the status popup,
 * a forced logout, the left-message badge and a ConsultationFragment hosted beside the list.
 * logOut runs before and after each test, so static login state and the token do not carry over.
 */
package cn.xiaoneng.t2dui;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.base.ConsultationFragment;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.util.ErrorMessages;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.util.PrefsStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.xiaoneng.RealTabs;
import standin.AgentService;

/** The consultation tab (the recent visitors) with the stand-in, its visitors played through the visitor front. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class ConsultationTest
{
	// Robolectric's application, whose shadow records started activities and popups.
	private final Application app = RuntimeEnvironment.getApplication();

	/** From no login and no connection left by earlier tests, as after a logout. */
	@Before
	@After
	public void logOut()
	{
		AgentScreens.logOut();
		// The static token is cleared as well so each login starts without one.
		GlobalParams.ConfigConstants.token = null;
	}

	@Test
	public void afterLoginTheListIsTheStandInsRecentsMergedWithTheStoredRowsNewestFirstAndATapOpensThatChat() throws Exception
	{
		AgentScreens screens = new AgentScreens();
		String lily = screens.standIn.site.fullId("lily");
		// Olga's server time 1000000000000 is older than Mia's 1100000000000, but her stored row
		// below has 1200000000000. Olga must lead only if the merge takes the stored time.
		String chat = screens.enter("v8_old", "Olga", "lily");
		screens.say(chat, "my order?");
		screens.standIn.agents.recents(lily).get("v8_old").put("updaterecenttime", 1000000000000L);
		screens.standIn.agents.recents(lily).put("v8_mid", guest("v8_mid", "Mia", 1100000000000L));
		// what an earlier session of lily's left in the app: a newer time, words and an unread count
		GlobalParams.getInstance().initDatabase(app, lily, 1);
		UserProfile stored = new UserProfile();
		stored.setUserId("v8_old");
		stored.setUserName("Olga");
		stored.setRecentTime(1200000000000L);
		stored.setLatestMessage("my order?");
		stored.setUnreadCount(2);
		GlobalParams.getInstance().recentContactDao.saveRecentContact(stored, lily, "");

		screens.login("lily", "lily123");
		// Olga keeps the stored words and count 2; Mia comes from the server with neither.
		await("the merged list", () -> screens.rows().contains("Olga|my order?|2;Mia||;"));

		// the tap starts the chat, whose screen ChatManager and the list both start: one screen
		screens.list().performItemClick(null, screens.position("Olga"), 0);
		// The tap produces two start intents, both for ChatActivity.
		Intent first = shadowOf(app).getNextStartedActivity();
		Intent second = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), second.getComponent().getClassName());
		// Only the first intent builds a screen; the second is sent to it as a new intent.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, first).setup();
		// singleTop: the second start reaches the screen on top, which stays on the visitor's chat
		controller.newIntent(second);
		final ListView chatRows = (ListView) controller.get().findViewById(R.id.xn_chat_list);
		// the last row, once it is the visitor's text (before, the list has only its header)
		await("the visitor's words", () -> {
			// A row without tv_chatcontent, such as the header, yields null and keeps the wait
			// going.
			View last = chatRows.getAdapter().getView(chatRows.getCount() - 1, null, chatRows).findViewById(R.id.tv_chatcontent);
			return last != null && ((TextView) last).getText().toString().equals("my order?");
		});
		// the chat shown: its row has no unread count, and more words keep it so
		await("Olga's row read", () -> screens.rows().contains("Olga|my order?|;"));
		screens.say(chat, "still there?");
		// Words arriving while her chat is shown update the row but add no count.
		await("her words on her row, read", () -> screens.rows().contains("Olga|still there?|;"));
	}

	@Test
	public void aVisitorWhoEntersAndSpeaksAppearsWithHisWordsAndUnreadCountAndMovesUp() throws Exception
	{
		AgentScreens screens = new AgentScreens();
		// Emptied so the list starts with no rows and shows its empty view.
		screens.standIn.agents.recents(screens.standIn.site.fullId("tom")).clear();
		screens.login("tom", "tom123");
		View empty = screens.consultations().findViewById(R.id.no_data_view);
		assertEquals("", screens.rows());
		assertEquals(View.VISIBLE, empty.getVisibility());

		String ann = screens.enter("v8_ann", "Ann", "tom");
		screens.say(ann, "hello");
		await("Ann's row", () -> screens.rows().equals("Ann|hello|1;"));
		assertEquals(View.GONE, empty.getVisibility());
		String bob = screens.enter("v8_bob", "Bob", "tom");
		screens.say(bob, "hi there");
		await("Bob on top", () -> screens.rows().equals("Bob|hi there|1;Ann|hello|1;"));
		screens.say(ann, "anyone?");
		// Ann's second message raises her count to 2 and puts her back on top.
		await("Ann on top again", () -> screens.rows().equals("Ann|anyone?|2;Bob|hi there|1;"));

		// Entering again under another name renames the row but keeps her words and count.
		screens.enter("v8_ann", "Anna", "tom");
		await("Ann's new name on her row", () -> screens.rows().startsWith("Anna|anyone?|2;"));

		// lily's chat client hands her visitor to tom
		String tina = screens.enter("v8_tina", "Tina", "lily");
		// Played as lily's machine, a separate client on the broker.
		BlockingConnection lily = machine(screens, "lily_machine");
		try
		{
			String chatId = "lily_chat";
			// A chat start for Tina followed by a transfer request naming tom as srcid, sent the
			// way another machine's client does.
			publish(lily, "S/TCHAT/lily_machine", "remoteStartChat",
					new JSONArray().put(chatId).put("v8_tina").put(screens.standIn.site.fullId("lily")).put("").put(1).put(tina));
			publish(lily, "S/TCHAT/lily_machine", "remoteRequest", new JSONArray().put(chatId).put(new JSONObject().put("msgtype", 56)
					.put("srcid", screens.standIn.site.fullId("tom")).put("transfertype", 1).put("content", "for you")));
			// The handed-over row has no words and no count.
			await("the visitor handed over, under his name", () -> screens.rows().contains("Tina||;"));
		}
		finally
		{
			// Disconnected in finally so the extra client never stays on the broker.
			lily.disconnect();
		}
		// tom opens the chat handed to him: the transfer taken on at the server
		screens.list().performItemClick(null, screens.position("Tina"), 0);
		Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Opening the chat must report the transfer as accepted at the server.
		await("the transfer taken on", () -> screens.conversation("v8_tina").transferAccepted);
	}

	@Test
	public void aVisitorsPictureAndVoiceEachBringHisRowUpWithOneMoreUnreadAndWhatTheyAreBeforeAndAfterHisChatWasOpened() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("lily", "lily123");
		String rita = screens.enter("v23_rita", "Rita", "lily");
		screens.say(rita, "the lid is broken");
		String sam = screens.enter("v23_sam", "Sam", "lily");
		screens.say(sam, "hi");
		await("Sam on top", () -> screens.rows().startsWith("Sam|hi|1;"));
		File picture = new File(app.getFilesDir(), "lid.png");
		// A small 8x8 PNG to upload as her picture.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		File voice = new File(app.getFilesDir(), "lid.amr");
		// A small file starting with the AMR header, uploaded as a voice message.
		Files.write(voice.toPath(), "#!AMR\n lid".getBytes("UTF-8"));
		HttpClient.post(screens.standIn.httpsBase() + "visitor/image?chatsessionid=" + rita + "&filename=lid.png", picture);
		// Her earlier text gave a count of 1; the picture makes it 2 and shows the picture marker
		// as her latest words.
		await("her picture on top", () -> screens.rows().startsWith("Rita|[图片]|2;"));
		HttpClient.post(screens.standIn.httpsBase() + "visitor/voice?chatsessionid=" + rita + "&duration=2", voice);
		await("her voice", () -> screens.rows().startsWith("Rita|[语音]|3;"));

		// her chat opened and closed again
		screens.list().performItemClick(null, screens.position("Rita"), 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Opening her chat clears the count.
		await("her row read", () -> screens.rows().startsWith("Rita|[语音]|;"));
		// Closing the chat again means later messages count as unread once more.
		chat.findViewById(R.id.xn_chat_back).performClick();
		screens.say(sam, "hello?");
		await("Sam on top again", () -> screens.rows().startsWith("Sam|hello?|2;"));
		HttpClient.post(screens.standIn.httpsBase() + "visitor/image?chatsessionid=" + rita + "&filename=lid.png", picture);
		// Counting starts over after the read: the picture gives 1 and the voice gives 2.
		await("her picture on top", () -> screens.rows().startsWith("Rita|[图片]|1;"));
		HttpClient.post(screens.standIn.httpsBase() + "visitor/voice?chatsessionid=" + rita + "&duration=2", voice);
		await("her voice", () -> screens.rows().startsWith("Rita|[语音]|2;"));
	}

	@Test
	public void theStatusPopupChangesTheStatusAtTheStandInAndExitLogsOut() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		String admin = screens.standIn.site.fullId("admin");
		Button status = (Button) screens.consultations().findViewById(R.id.user_status);

		choose(status, R.id.ll_busy);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		// 3 is the status the standIn server stores for busy.
		await("busy at the stand-in", () -> screens.standIn.agents.status(admin) == 3);
		// Gives the server's answer time to arrive before the looper runs, so the button text
		// reflects it.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.xncustomerui_customer_busy), status.getText().toString());

		choose(status, R.id.ll_leave);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		await("leave at the stand-in", () -> screens.standIn.agents.status(admin) == 4);
		// and its answer back (the agent's info) before the next choice
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.xncustomerui_customer_offline), status.getText().toString());

		choose(status, R.id.ll_online);
		// Choosing online needs no confirmation: the text changes as soon as the looper runs.
		assertEquals(app.getString(R.string.xncustomerui_customer_online), status.getText().toString());
		await("online at the stand-in", () -> screens.standIn.agents.status(admin) == 1);

		assertTrue(new PrefsStore(app, GlobalParams.sharePreferenceName).exists("currentloginuser"));
		choose(status, R.id.ll_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		// Exiting must remove the stored current login.
		assertFalse(new PrefsStore(app, GlobalParams.sharePreferenceName).exists("currentloginuser"));
		assertTrue(screens.consultations().isFinishing());
		await("the logout at the stand-in", () -> screens.standIn.agents.session(admin) == null);
	}

	@Test
	public void anotherLoginOfTheAgentForcesItOffWithTheReasonAndReloginLogsInAgain() throws Exception
	{
		AgentScreens screens = new AgentScreens();
		String tom = screens.standIn.site.fullId("tom");
		screens.standIn.agents.recents(tom).put("v8_rex", guest("v8_rex", "Rex", System.currentTimeMillis()));
		screens.login("tom", "tom123");
		// Kept to check that the relogin comes back from this same machine.
		String machine = screens.standIn.agents.session(tom).machineId;

		// the same agent on another machine
		BlockingConnection other = machine(screens, "other_machine");
		try
		{
			publish(other, "S/T2D/other_machine", "remoteLogin",
					new JSONArray().put(tom).put("other_machine").put("6").put(Md5Helper.md5Hex(tom + "tom123" + "other_machine")));
			await("the forced-quit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_message);
			// The dialog shows the text for error 10005.
			assertEquals(app.getString(R.string.xnutil_error_10005), message.getText().toString());
			assertEquals(app.getString(R.string.xncustomerui_relogin),
					((Button) ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_cancel)).getText().toString());

			// The cancel button is labelled as the relogin action.
			ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_cancel).performClick();
			await("the login again", () -> {
				AgentService.Session session = screens.standIn.agents.session(tom);
				// The relogin must use the original machine id and end connected.
				return session != null && machine.equals(session.machineId) && session.connected;
			});
			await("the list the login sent", () -> screens.rows().contains("Rex||;"));
		}
		finally
		{
			other.disconnect();
		}
	}

	@Test
	public void theUntreatedLeftMessagesOfTheMessageChannelReachTheLeftMessageTabBadge() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		View badge = screens.tabs.findViewById(cn.xiaoneng.app.R.id.leavemsg_count_layout);
		TextView count = (TextView) screens.tabs.findViewById(cn.xiaoneng.app.R.id.tab_leavemsg_count_text);
		// A visitor leaves a message through the visitor front.
		screens.visitor("leavemsg?siteid=" + screens.standIn.site.siteId + "&visitorid=v8_lea&name=Lea&phone=123&email=lea%40example.com&message=call+me");
		int untreated = 0;
		for (JSONObject left : screens.standIn.chats.leftMessages())
		{
			// Counts the left messages with status 0 as untreated.
			untreated += left.optInt("status") == 0 ? 1 : 0;
		}
		// Counts above 9 show "N": 12 untreated gives "N", 3 gives "3".
		String expected = untreated > 9 ? "N" : String.valueOf(untreated);
		await("the left-message badge", () -> badge.getVisibility() == View.VISIBLE && count.getText().toString().equals(expected));
	}

	@Test
	public void aConsultationFragmentBesideTheListIsToldAsTheListIsChangesTheStatusAndLeavesTheChatLibraryWhenGone() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		String admin = screens.standIn.site.fullId("admin");
		// a fragment's list beside the consultations' list, both told by MessageHandler
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		ConsultationFragment fragment = new ConsultationFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// msglist2 is the fragment's own list, separate from the consultations' list.
		ListView list = (ListView) fragment.getView().findViewById(R.id.msglist2);
		// the app in the background and back on the fragment's screen: the list regained, with a visitor who came meanwhile
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("the agent connection closed", () -> !screens.standIn.agents.session(admin).connected);
		AppGlobals.screenOffTime -= 10000;
		screens.enter("v30_ida", "Ida", "admin");
		// Pausing and resuming the host acts as the return to the fragment's screen.
		host.pause().resume();
		await("the regained list in both lists", () -> screens.rows().contains("Ida||;") && AgentScreens.rows(list).contains("Ida||;"));
		String ann = screens.enter("v30_ann", "Ann", "admin");
		screens.say(ann, "hello");
		// The new message must give a count of 1 in both lists, not 2.
		await("her words in both lists, counted once", () -> screens.rows().startsWith("Ann|hello|1;") && AgentScreens.rows(list).startsWith("Ann|hello|1;"));
		// the connection lost, and an error code of it (which the connection sends nowhere today)
		MessageHandler.getInstance().onNetworkConnectStatus(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screens.consultations().findViewById(R.id.network_status_layout).getVisibility());
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.network_status_layout).getVisibility());
		MessageHandler.getInstance().onErrorCode(10001);
		shadowOf(Looper.getMainLooper()).idle();
		// The toast text must be the message table's text for the same code.
		assertEquals(ErrorMessages.getInstance().getMessage("10001"), ShadowToast.getTextOfLatestToast());
		MessageHandler.getInstance().onNetworkConnectStatus(2);

		// the fragment's status popup
		Button status = (Button) fragment.getView().findViewById(R.id.user_status);
		choose(status, R.id.ll_busy);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		await("busy at the stand-in", () -> screens.standIn.agents.status(admin) == 3);
		assertEquals(app.getString(R.string.xncustomerui_customer_busy), status.getText().toString());
		choose(status, R.id.ll_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		assertFalse(new PrefsStore(app, GlobalParams.sharePreferenceName).exists("currentloginuser"));
		// Exiting from the fragment's popup finishes its host activity.
		assertTrue(host.get().isFinishing());
		await("the logout at the stand-in", () -> screens.standIn.agents.session(admin) == null);
		// The fragment is still the chat library's listener after exit, and is dropped only when
		// its host is destroyed.
		assertSame(fragment, ChatActionHandler.getInstance().eventListener);
		host.pause().stop().destroy();
		assertNotSame(fragment, ChatActionHandler.getInstance().eventListener);
		assertNotSame(fragment, ChatActionHandler.getInstance().transferListener);
	}

	@Test
	public void aListedVisitorWithoutAnIdLetsTheOthersWordsAndNewNamesIn() throws Exception
	{
		AgentScreens screens = new AgentScreens();
		String tom = screens.standIn.site.fullId("tom");
		screens.standIn.agents.recents(tom).clear();
		// A row keyed by the empty string with no userid field, newer than Ada's.
		screens.standIn.agents.recents(tom).put("", new JSONObject().put("username", "Nemo").put("usertype", "0").put("status", 1)
				.put("updaterecenttime", System.currentTimeMillis()));
		screens.standIn.agents.recents(tom).put("v30_ada", guest("v30_ada", "Ada", 1100000000000L));
		screens.login("tom", "tom123");
		// Nemo, the newer of the two, is listed first.
		await("the list", () -> screens.rows().equals("Nemo||;Ada||;"));

		screens.enter("v30_ada", "Adaline", "tom");
		await("her new name", () -> screens.rows().contains("Adaline||;"));
		// A new visitor's words must still come through with the id-less row present.
		screens.say(screens.enter("v30_bea", "Bea", "tom"), "hi");
		await("a new visitor's words", () -> screens.rows().startsWith("Bea|hi|1;"));
	}

	private static void choose(Button status, int item)
	{
		// The click opens the popup, the latest popup window is read from the shadow, and the item
		// is clicked in it.
		status.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(item).performClick();
		// Runs the posted work so the choice takes effect before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A client of another machine on the stand-in's broker. */
	private static BlockingConnection machine(AgentScreens screens, String clientId) throws Exception
	{
		MQTT mqtt = new MQTT();
		// Connects with the broker address and credentials the standIn site gives out.
		mqtt.setHost(screens.standIn.mqttAddress());
		mqtt.setClientId(clientId);
		mqtt.setUserName(screens.standIn.site.broker.getString("user"));
		mqtt.setPassword(screens.standIn.site.broker.getString("password"));
		BlockingConnection connection = mqtt.blockingConnection();
		connection.connect();
		return connection;
	}

	private static void publish(BlockingConnection connection, String topic, String method, JSONArray params) throws Exception
	{
		// The payload is a JSON object with method and params, sent at least once and not
		// retained.
		connection.publish(topic, new JSONObject().put("method", method).put("params", params).toString().getBytes("UTF-8"),
				QoS.AT_LEAST_ONCE, false);
	}

	private static JSONObject guest(String id, String name, long time) throws Exception
	{
		// A recent-visitor entry with the fields the list reads, including the time used to order
		// rows.
		return new JSONObject().put("userid", id).put("username", name).put("usertype", "0").put("status", 1).put("level", 0)
				.put("updaterecenttime", time);
	}
}
