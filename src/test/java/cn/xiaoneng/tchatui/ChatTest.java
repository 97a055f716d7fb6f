/*
 * Runs Robolectric tests of the chat window as the agent LILY, with visitors played through
 * AgentScreens and a StandIn server. joinTheSite resets the static fields these tests share,
 * clears the action handler's listeners and sets the chat and file server addresses from the
 * flash-server list, because these tests never log in through the agent screens. Most tests call
 * openChat, which starts the chat library as the agent, opens the chat from the application's
 * started intent and waits until the agent has taken it. Checks read the rows the window's list
 * builds, through rowTexts and position, or the server's conversations, visitor reads and left
 * messages.
 */
package cn.xiaoneng.tchatui;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import cn.xiaoneng.R;
import cn.xiaoneng.RealTabs;
import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.core.EvaluationItem;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.activity.LeaveMsgActivity;
import cn.xiaoneng.tchatui.activity.ShowAlbumActivity;
import cn.xiaoneng.tchatui.activity.ValuationActivity;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.util.XmlMapParser;
import standin.StandIn;

/**
 * The agent's chat with a visitor played through the stand-in's visitor front.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	private static final String LILY = "kf_1000_ISME9754_T2D_lily";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The stand-in's visitor front. */
	private AgentScreens visitors;
	private StandIn standIn;

	@Before
	public void joinTheSite() throws Exception
	{
		// A new visitor front for each test; its StandIn is used for the server-side checks.
		visitors = new AgentScreens();
		standIn = visitors.standIn;
		// Statics from an earlier test would point at another context, so the application is set
		// again.
		ChatUtils.application = app;
		SessionManager.getInstance().context = app;
		// Both listeners are static on the handler, so ones set by an earlier test are cleared.
		ChatActionHandler.getInstance().eventListener = null;
		ChatActionHandler.getInstance().listener = null;
		// What the agent's login takes from the flash-server list.
		Map<String, String> servers = XmlMapParser.parseToMap(HttpClient.get(standIn.httpsBase() + "flashserver?siteid=kf_1000"), null);
		GlobalParams.tchatServer = servers.get("tchatmqttserver");
		GlobalParams.fileServer = servers.get("fileserver");
	}

	@Test
	public void theVisitorsWordsShowInTheChatAndTypedTextReachesTheVisitor() throws Exception
	{
		String chat = visitors.enter("ann", "ann", "lily");
		visitors.say(chat, "hello, anyone?");
		final ChatActivity activity = openChat("ann");
		// The words were sent before the chat opened, so they must come from the chat's history.
		await("the visitor's words", () -> rowTexts(activity).contains("hello, anyone?"));

		((EditText) activity.findViewById(R.id.et_sendmessage)).setText("Hi, I am Lily.");
		activity.findViewById(R.id.btn_send).performClick();
		await("the text at the visitor", () -> visitors.visitor("read?chatsessionid=" + chat).contains("Hi, I am Lily."));
		await("the text in the chat", () -> rowTexts(activity).contains("Hi, I am Lily."));

		// The face token stays in the row text but is drawn as one ImageSpan; the last adapter
		// position is the newest row.
		visitors.say(chat, "thanks [face1]");
		await("the words with a face", () -> rowTexts(activity).contains("thanks [face1]"));
		ListView list = (ListView) activity.findViewById(R.id.xn_chat_list);
		TextView last = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_chatcontent);
		assertEquals("the face shown as its picture", 1, ((Spanned) last.getText()).getSpans(0, last.length(), ImageSpan.class).length);
	}

	@Test
	public void aVisitorsChatWithNoAgentPresentOffersOnlyTheContactProviderTip() throws Exception
	{
		String tom = "kf_1000_ISME9754_T2D_tom";
		assertEquals("tom is not logged in", 0, standIn.agents.status(tom));
		// Here the fourth argument of initSdk is 0, and sendAction joins as the visitor vic to
		// chat with an agent who is not logged in.
		assertEquals(0, SdkProvider.getInstance().initSdk(app, "kf_1000", "AndroidAPP", 0, 0));
		SdkProvider.getInstance().sendAction("v16_vic", "vic", 0);
		assertEquals(0, SdkProvider.getInstance().startChat(app, tom, "tom", null, null, null, false));
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The plus button is tapped only after the session's receive count is non-zero; it then
		// shows the contact-provider dialog instead of the functions.
		await("the agents receiving", () -> ChatManager.getInstance().getCurrentSession().receiveCount != 0);
		activity.findViewById(R.id.btn_plus).performClick();
		assertEquals(app.getString(R.string.xn_contact_provider),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_message)).getText().toString());
	}

	@Test
	public void blankTextIsRefusedWithItsToast() throws Exception
	{
		visitors.enter("bob", "bob", "lily");
		ChatActivity activity = openChat("bob");
		((EditText) activity.findViewById(R.id.et_sendmessage)).setText("   ");
		activity.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.xn_toast_errorinput), ShadowToast.getTextOfLatestToast());
		assertTrue(ChatManager.getInstance().getCurrentSession().messages.isEmpty());
	}

	@Test
	public void functionsWithAScreenOpenItAndTheOthersGoToTheApp() throws Exception
	{
		visitors.enter("gus", "gus", "lily");
		ChatActivity activity = openChat("gus");
		final List<String> clicked = new ArrayList<String>();
		// A dynamic proxy stands in for the whole listener interface; only onFunctionClick is
		// recorded, as its first two arguments joined by a space.
		ChatActionHandler.getInstance().eventListener = (ChatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ChatEventListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onFunctionClick"))
					{
						clicked.add(args[0] + " " + args[1]);
					}
					return null;
				});
		activity.findViewById(R.id.btn_plus).performClick();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_contains);
		GridView grid = (GridView) pager.getAdapter().instantiateItem(pager, 1);
		// Item 0 opens the album screen itself, while item 2, the phrase function, is passed to
		// the listener with the visitor id and the function's name.
		grid.performItemClick(null, 0, 0);
		assertEquals(ShowAlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(null, 2, 2);
		assertEquals("[gus " + app.getString(R.string.xnchatui_function_name_phrase) + "]", clicked.toString());
	}

	@Test
	public void aPictureFromTheAlbumArrivesAtTheVisitor() throws Exception
	{
		final String chat = visitors.enter("cid", "cid", "lily");
		openChat("cid");
		File picture = new File(app.getFilesDir(), "album/beach.png");
		picture.getParentFile().mkdirs();
		// A 640 by 480 PNG in the app's files, which the album screen is handed as a file Uri.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", picture);

		Activity album = Robolectric.buildActivity(ShowAlbumActivity.class).setup().get();
		Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the file Uri; the screen then uploads the picture and finishes.
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(album.isFinishing());

		// The visitor's read response must hold exactly one message, the picture.
		await("the picture at the visitor", () -> new JSONObject(visitors.visitor("read?chatsessionid=" + chat)).getJSONArray("messages").length() == 1);
		JSONObject sent = new JSONObject(visitors.visitor("read?chatsessionid=" + chat)).getJSONArray("messages").getJSONObject(0);
		assertEquals("2", sent.getString("type"));
		File fetched = new File(app.getFilesDir(), "fetched.jpg");
		assertTrue(HttpClient.download(sent.getString("url"), fetched));
		// The file downloaded from the message's URL is 640 pixels wide, the same width as the
		// picture picked.
		assertEquals(640, ImageIO.read(fetched).getWidth());
	}

	@Test
	public void theEvaluationReachesTheServer() throws Exception
	{
		visitors.enter("dan", "dan", "lily");
		openChat("dan");
		Activity evaluation = Robolectric.buildActivity(ValuationActivity.class).setup().get();
		// The unsatisfied option is sent as score 2; the problem id and the typed proposal are
		// sent with it.
		evaluation.findViewById(R.id.rl_unsatisfied).performClick();
		((EditText) evaluation.findViewById(R.id.sdk_support2)).setText("too slow");
		evaluation.findViewById(R.id.valuation_submit).performClick();
		assertTrue(evaluation.isFinishing());

		await("the evaluation at the server", () -> visitors.conversation("dan").evaluation != null);
		JSONObject sent = visitors.conversation("dan").evaluation;
		assertEquals(2, sent.getInt("evaluatescore"));
		assertEquals(30, sent.getInt("problemid"));
		assertEquals("too slow", sent.getString("proposal"));
	}

	@Test
	public void theLeaveMessageFormHasTheSitesFieldsAndItsMessageIsKept() throws Exception
	{
		visitors.enter("fay", "fay", "lily");
		openChat("fay");
		Activity form = Robolectric.buildActivity(LeaveMsgActivity.class).setup().get();
		// The phone field is shown for this site's form.
		assertEquals(View.VISIBLE, form.findViewById(R.id.tv_phone).getVisibility());
		((EditText) form.findViewById(R.id.tv_leavemsg)).setText("call me back");
		((EditText) form.findViewById(R.id.tv_phone)).setText("13812345678");
		form.findViewById(R.id.sdk_leave_finish).performClick();
		await("the form closed", () -> form.isFinishing());
		// The newest left message is the last entry of the server's list.
		JSONObject kept = standIn.chats.leftMessages().get(standIn.chats.leftMessages().size() - 1);
		assertEquals("fay", kept.getString("visitorid"));
		assertEquals("call me back", kept.getString("message"));
	}

	@Test
	public void theLeaveMessageFormTakesAMobileOfAnyRangeAndADottedEmail() throws Exception
	{
		visitors.enter("gil", "gil", "lily");
		openChat("gil");
		// a site that asks for the email too
		for (EvaluationItem item : ChatManager.getInstance().getCurrentSession().evaluationItems)
		{
			// Sets requiredFlag to 1 only on the item with that title, so the form also requires
			// the email field, and keeps every other item's flag.
			item.requiredFlag = "邮箱".equals(item.title) ? 1 : item.requiredFlag;
		}
		Activity form = Robolectric.buildActivity(LeaveMsgActivity.class).setup().get();
		((EditText) form.findViewById(R.id.tv_leavemsg)).setText("call me back");
		((EditText) form.findViewById(R.id.tv_phone)).setText("19912345678");
		((EditText) form.findViewById(R.id.tv_email)).setText("gil.li@mail.example.com");
		form.findViewById(R.id.sdk_leave_finish).performClick();
		await("the form closed", () -> form.isFinishing());
		JSONObject kept = standIn.chats.leftMessages().get(standIn.chats.leftMessages().size() - 1);
		assertEquals("19912345678", kept.getString("phone"));
		assertEquals("gil.li@mail.example.com", kept.getString("email"));
	}

	@Test
	public void aTransferHandsTheVisitorToTheOtherAgentAndClosesTheChat() throws Exception
	{
		visitors.enter("eve", "eve", "lily");
		ChatActivity activity = openChat("eve");
		// After the transfer request the chat window closes, the conversation belongs to the other
		// agent, and the visitor is in that agent's recent list.
		SdkProvider.getInstance().requestTransfer(0, "kf_1000_ISME9754_T2D_tom", "tom", "");
		await("the chat closed", () -> activity.isFinishing());
		assertEquals("kf_1000_ISME9754_T2D_tom", visitors.conversation("eve").agentId);
		assertTrue(standIn.agents.recents("kf_1000_ISME9754_T2D_tom").containsKey("eve"));
	}

	@Test
	@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
	public void aVisitorFromANamedSourceHasItsIconAndOneWithoutKeepsTheDefault() throws Exception
	{
		// Starts without any login, so that the visitors below are waiting before the agent logs
		// in through the agent screens.
		AgentScreens.logOut();
		try
		{
			// The visitor wei enters through the raw enter URL to give a source of 2; nat enters
			// through the usual call, without a source.
			visitors.say(new JSONObject(visitors.visitor("enter?siteid=kf_1000&visitorid=wei&name=wei&agent=lily&source=2")).getString("chatsessionid"), "hi");
			visitors.say(visitors.enter("nat", "nat", "lily"), "hello");
			visitors.login("lily", "lily123");
			// The login keeps the site's visitor sources in preferences; the icon can only be
			// found once source 2 is there.
			await("the site's visitor sources", () -> new PrefsStore(app, "kf_1000").contains("2"));
			await("their rows", () -> visitors.rows().contains("wei|") && visitors.rows().contains("nat|"));

			final ImageView icon = visitorsIcon("wei");
			// The source icon is loaded from a file, so the test waits for a bitmap that records
			// the path it was created from.
			await("the source's icon", () -> icon.getDrawable() instanceof BitmapDrawable
					&& shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath() != null);
			// The file's bytes must equal the icon resource the StandIn serves for that source.
			assertArrayEquals(StandIn.class.getResourceAsStream("visitorsource/weixin_app.png").readAllBytes(),
					Files.readAllBytes(Paths.get(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath())));
			ImageView plain = visitorsIcon("nat");
			shadowOf(Looper.getMainLooper()).idle();
			// The visitor without a source keeps the default drawable resource after the looper
			// has run.
			assertEquals(R.drawable.visitor, shadowOf(plain.getDrawable()).getCreatedFromResId());
		}
		finally
		{
			AgentScreens.logOut();
		}
	}

	@Test
	public void aKeywordMessagesTapStaysWithItsOwnRow() throws Exception
	{
		String chat = visitors.enter("kim", "kim", "lily");
		visitors.say(chat, "open order:42 please");
		visitors.say(chat, "and thanks");
		final List<String> actions = new ArrayList<String>();
		// Records each URL the handler passes on for a keyword tap.
		ChatActionHandler.getInstance().listener = (url, keyword) -> actions.add(url);
		ChatSettings settings = new ChatSettings();
		// Text starting with this keyword becomes a tappable action in the chat.
		settings.keyword = "order:";
		final ChatActivity activity = openChat("kim", settings);
		await("both rows", () -> rowTexts(activity).contains("and thanks"));
		ListView list = (ListView) activity.findViewById(R.id.xn_chat_list);
		View keywordRow = list.getAdapter().getView(position(activity, "open order:42"), null, list);
		keywordRow.findViewById(R.id.tv_chatcontent).performClick();
		// its view recycled for the plain words
		list.getAdapter().getView(position(activity, "and thanks"), keywordRow, list).findViewById(R.id.tv_chatcontent).performClick();
		assertEquals("[order:42]", actions.toString());
	}

	@Test
	public void aPictureNamingNoExtensionAndAStoredFileMessageHaveRows() throws Exception
	{
		visitors.enter("pia", "pia", "lily");
		// a file message kept from an earlier chat with her
		assertEquals(0, SdkProvider.getInstance().initSdk(app, "kf_1000", "AndroidAPP", 1, 0));
		// The agent's login switches the message store on an executor, so the file message is
		// saved only after that store has loaded its basic info.
		SdkProvider.getInstance().sendAction(LILY, null, 0);
		// the login switches to the agent's store on the executor, its basic info written last
		await("the agent's store", () -> SessionManager.getInstance().messageStore != null
				&& SessionManager.getInstance().messageStore.loadBasicInfo() != null);
		// Sets the store up for the visitor pia before her file message is saved into it.
		SessionManager.getInstance().initCurrentUsersDB("pia");
		FileMessage file = new FileMessage();
		file.msgId = "file1";
		file.userId = "pia";
		file.settingId = "pia";
		SessionManager.getInstance().messageStore.saveMessage(file, "pia");
		// started without a second login, whose store switch would race the chat's load of her messages
		final ChatActivity activity = startChat("pia", null);
		// her chat client sends a picture whose message names no extension
		standIn.chats.onMessage("pia_app", "pia_app", "remoteStartChat", new JSONArray("[\"pia_chat\", \"" + LILY + "\", \"pia\", \"pia\", 0, \"\"]"));
		standIn.chats.onMessage("pia_app", "pia_app", "remoteSendMessage",
				new JSONArray("[\"pia_chat\", {\"type\": \"2\", \"msgid\": \"pic1\", \"url\": \"u\", \"sourceurl\": \"u\"}]"));
		await("the picture in her chat", () -> ChatManager.getInstance().getCurrentSession().messages.stream().anyMatch(m -> "pic1".equals(m.msgId)));
		ListView list = (ListView) activity.findViewById(R.id.xn_chat_list);
		// The stored file message loads first, ahead of the picture.
		assertTrue(ChatManager.getInstance().getCurrentSession().messages.get(0) instanceof FileMessage);
		// Every row must build a view, including the file row and the picture row.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			assertNotNull(list.getAdapter().getView(i, null, list));
		}
	}

	/** The list position of the text row whose text starts so. */
	private static int position(ChatActivity activity, String start)
	{
		// Returns the first matching position after the headers; the error lists every row's text,
		// which helps when the row is missing.
		ListView list = (ListView) activity.findViewById(R.id.xn_chat_list);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatcontent);
			if (text != null && text.getText().toString().startsWith(start))
			{
				return i;
			}
		}
		throw new AssertionError(start + " not in " + rowTexts(activity));
	}

	/** The avatar of the visitor's words in his chat, opened from the consultation list. */
	private ImageView visitorsIcon(String visitorId) throws Exception
	{
		// Taps the visitor's row in the consultation list at the position AgentScreens reports for
		// that visitor.
		visitors.list().performItemClick(null, visitors.position(visitorId), 0);
		Intent started = AgentScreens.started(ChatActivity.class);
		// the list and ChatManager both start the screen
		AgentScreens.started(ChatActivity.class);
		final ListView list = (ListView) Robolectric.buildActivity(ChatActivity.class, started).setup().get().findViewById(R.id.xn_chat_list);
		// Waits until a message row exists beyond the headers; the last row holds the visitor's
		// words with the avatar.
		await("the visitor's words", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		return (ImageView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.div_userhead);
	}

	/** As the agent screens do: the chat library for the agent, then a chat opened from the list. */
	private ChatActivity openChat(String visitorId) throws Exception
	{
		// No chat settings, so no keyword.
		return openChat(visitorId, null);
	}

	private ChatActivity openChat(String visitorId, ChatSettings settings) throws Exception
	{
		// The fourth argument 1 starts the chat library for the agent, and sendAction then logs in
		// as LILY.
		assertEquals(0, SdkProvider.getInstance().initSdk(app, "kf_1000", "AndroidAPP", 1, 0));
		SdkProvider.getInstance().sendAction(LILY, null, 0);
		return startChat(visitorId, settings);
	}

	/** The chat window of a chat started after the agent's login to the chat library. */
	private ChatActivity startChat(String visitorId, ChatSettings settings) throws Exception
	{
		// The settings reach the chat through startChat; the window is built from the intent the
		// application started.
		assertEquals(0, SdkProvider.getInstance().startChat(app, visitorId, visitorId, null, null, settings, false));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		final ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, started).setup().get();
		// Returned only once the current session is marked transferred, that is, taken by the
		// agent.
		await("the chat taken by the agent", () -> ChatManager.getInstance().getCurrentSession().isTransferred);
		return activity;
	}

	/** The texts of the message rows the chat window's list builds. */
	private static String rowTexts(ChatActivity activity)
	{
		// Collects both text view ids of each row, one text per line, so that contains checks find
		// words in either row layout.
		ListView list = (ListView) activity.findViewById(R.id.xn_chat_list);
		ListAdapter adapter = list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			for (int id : new int[] { R.id.tv_chatcontent, R.id.sdk_tv_chatcontent })
			{
				TextView text = (TextView) row.findViewById(id);
				if (text != null)
				{
					texts.append(text.getText()).append('\n');
				}
			}
		}
		return texts.toString();
	}
}
