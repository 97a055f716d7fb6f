/*
 * Runs Robolectric tests of the agent's chat functions against a StandIn server. Before each test,
 * logIn logs the agent LILY in through SdkFacadeImpl and waits until the server's session holds
 * the token the SDK stored. It then builds the ConsultationActivity that the function screens are
 * started from. A test has a visitor enter through AgentScreens, opens that visitor's chat with
 * openChat, taps an item of the function grid with tapFunction, and takes the screen that was
 * started with startedBy. Results are checked in that screen's views or at the server's visitor
 * side, always by polling with await because the SDK answers on other threads.
 */
package cn.xiaoneng.tchatui;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.xiaoneng.R;
import cn.xiaoneng.message.AudioMessage;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.activity.ConsultationSumActivity;
import cn.xiaoneng.t2dui.activity.PhraseBookActivity;
import cn.xiaoneng.t2dui.activity.TransferListActivity;
import cn.xiaoneng.t2dui.activity.TransferUserActivity;
import cn.xiaoneng.t2dui.api.LoginListener;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.activity.ShowCameraActivity;
import cn.xiaoneng.tchatui.activity.ShowPictureActivity;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.tchatui.adapter.ChatMsgAdapter;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.util.ConfigStore;
import cn.xiaoneng.tchatui.video.XNVideoPlayer;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.HttpClient;
import standin.StandIn;

/**
 * The chat functions of the logged-in agent (Lily) against the stand-in: the function grid of the
 * chat window, the agent screens it opens through the consultation list (BaseActivity), the
 * messages' own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFunctionsTest
{
	/**
	 * The agent's full id, which the StandIn uses as the key for sessions, conversations and
	 * refusal lists.
	 */
	private static final String LILY = "kf_1000_ISME9754_T2D_lily";
	/** The function grid's items for the agent, in buildFunctionItems' order. */
	private static final int PHRASE = 2, INVITE = 3, BLACKLIST = 4, SUMMARY = 5, TRANSFER = 6;

	/**
	 * The Robolectric application, which also serves as the context that starts the chat window in
	 * openChat.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** The stand-in's visitor front. */
	private AgentScreens visitors;
	/**
	 * Taken from the same AgentScreens as visitors, so server-side checks see the state the
	 * visitor calls produced.
	 */
	private StandIn standIn;
	/** The consultation list, which opens the agent screens of the functions. */
	private ConsultationActivity consultations;

	@Before
	public void logIn() throws Exception
	{
		// The login state is static, so a session left by an earlier test is dropped first.
		AgentScreens.logOut();
		visitors = new AgentScreens();
		standIn = visitors.standIn;
		// The listener may run on another thread, so the result is passed through a queue; poll
		// returns null after 30 seconds and the assertEquals against true then fails.
		final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		SdkFacadeImpl.getInstance().login("kf_1000", "lily", "lily123", new LoginListener()
		{
			@Override
			public void onConnectResult(boolean success, String failedReasonId, String failedReason)
			{
				results.add(success);
			}
		});
		assertEquals(true, results.poll(30, TimeUnit.SECONDS));
		// The callback can come before the server has bound the session; this waits until the
		// session's user code equals the token the SDK keeps in GlobalParams.
		await("the user code", () -> standIn.agents.session(LILY).userCode.equals(GlobalParams.ConfigConstants.token));
		// Built only after login, because startedBy later reads the activities this screen started
		// for the functions.
		consultations = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
	}

	@After
	public void logOut()
	{
		// Clears the static login so the next test's logIn starts from nothing.
		AgentScreens.logOut();
	}

	@Test
	public void aPhraseFromThePhraseBookReachesTheVisitor() throws Exception
	{
		// The login writes the phrase book to this cache file asynchronously, so the test waits
		// for the file to be non-empty before opening the chat.
		final File phrases = new File(GlobalParams.cacheDir + "fastreply/" + LILY + ".xml");
		await("the phrase file", () -> phrases.length() > 0);
		// enter returns the chat session id that the visitor read URL needs.
		String chat = visitors.enter("pam", "pam", "lily");
		tapFunction(openChat("pam"), PHRASE);
		PhraseBookActivity book = startedBy(consultations, PhraseBookActivity.class);
		ExpandableListView list = (ExpandableListView) book.findViewById(R.id.phasebook_list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("问候", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)).getText().toString());
		list.expandGroup(0);
		// With only group 0 expanded, flat position 0 is its header, 1 its first phrase and 2 its
		// second, so this picks the second phrase of the first group and the book closes.
		list.performItemClick(null, 2, 0);
		assertTrue(book.isFinishing());
		// The phrase is matched as the JSON text field of the visitor's read response.
		await("the phrase at the visitor", () -> visitors.visitor("read?chatsessionid=" + chat).contains("\"text\":\"请稍等，正在为您查询。\""));
	}

	@Test
	public void aConsultTypePickedIsTheChatsSummary() throws Exception
	{
		// The consult types are also written by the login; the summary screen reads them from this
		// file.
		await("the consult-type file", () -> new File(GlobalParams.cacheDir + "consulttype/" + LILY + ".xml").length() > 0);
		visitors.enter("sue", "sue", "lily");
		tapFunction(openChat("sue"), SUMMARY);
		ConsultationSumActivity sum = startedBy(consultations, ConsultationSumActivity.class);
		ExpandableListView list = (ExpandableListView) sum.findViewById(R.id.consum_list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// With group 0 collapsed and group 1 expanded, position 1 is group 1's header and 3 is its
		// second label, whose setting id the server then reports as 2_2.
		list.expandGroup(1);
		list.performItemClick(null, 3, 0);
		assertTrue(sum.isFinishing());
		// The summary arrives at the server asynchronously after the screen finishes.
		await("the summary at the server", () -> visitors.conversation("sue").summary != null);
		assertEquals("物流查询", visitors.conversation("sue").summary.getString("content"));
		assertEquals("2_2", visitors.conversation("sue").summary.getString("settingid"));
	}

	@Test
	public void aConsultTypeSubGroupsRowPicksNothingAndItsOwnListShowsItsGroupWithItsCount() throws Exception
	{
		final File types = new File(GlobalParams.cacheDir + "consulttype/" + LILY + ".xml");
		// the one this login wrote, not one of an earlier login
		await("the consult-type file", () -> types.lastModified() / 1000 >= standIn.agents.session(LILY).loginTime / 1000
				&& new String(Files.readAllBytes(types.toPath()), "UTF-8").endsWith("</consulttype>"));
		// consult types that nest: a sub-group (with a group and a label of its own) before a label
		Files.write(types.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><consulttype><group id=\"1\" name=\"售后服务\">"
				+ "<group id=\"1_1\" name=\"退换货\"><group id=\"1_1_1\" name=\"质量问题\"><label id=\"1_1_1_1\">破损</label></group>"
				+ "<label id=\"1_1_2\">七天无理由</label></group><label id=\"1_2\">物流查询</label></group></consulttype>").getBytes("UTF-8"));
		try
		{
			// Built directly instead of through the chat so that it reads the nested file written
			// above.
			ConsultationSumActivity sum = Robolectric.buildActivity(ConsultationSumActivity.class).setup().get();
			ExpandableListView list = (ExpandableListView) sum.findViewById(R.id.consum_list);
			list.expandGroup(0);
			// Position 1 is the first child of group 0, which in the written file is the sub-group
			// 1_1 rather than a label, so picking it must leave the screen open.
			list.performItemClick(null, 1, 0);
			assertFalse(sum.isFinishing());
			// the sub-group's own list: a row view that showed its label, reused for its group
			ExpandableListView own = (ExpandableListView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
					.findViewById(R.id.child_label_expandable_list_view);
			// In the sub-group's own list, child 1 of group 0 is the label 1_1_2 row; building it
			// first and passing it as convertView for child 0, the nested group 1_1_1, checks that
			// a recycled label row gets its count shown.
			View row = own.getExpandableListAdapter().getChildView(0, 1, false, null, own);
			row = own.getExpandableListAdapter().getChildView(0, 0, false, row, own);
			TextView count = (TextView) row.findViewById(R.id.cc_group);
			assertEquals(View.VISIBLE, count.getVisibility());
			// The nested group 1_1_1 holds a single label, hence a count of one.
			assertEquals("(1)", count.getText().toString());
		}
		finally
		{
			// the next login's file, not this one
			types.delete();
		}
	}

	@Test
	public void aSiteWithoutReceptionGroupsIsListedAndFilteredToNone() throws Exception
	{
		// A separate copy made through toString, so that the finally block can restore the site's
		// groups after the removals below.
		JSONArray groups = new JSONArray(standIn.site.groups.toString());
		// Runs backwards so that removing an entry never shifts an index still to be visited;
		// every group of type 1 is removed.
		for (int i = standIn.site.groups.length() - 1; i >= 0; i--)
		{
			if (standIn.site.groups.getJSONObject(i).getInt("type") == 1)
			{
				standIn.site.groups.remove(i);
			}
		}
		try
		{
			visitors.enter("ned", "ned", "lily");
			tapFunction(openChat("ned"), TRANSFER);
			TransferListActivity transfer = startedBy(consultations, TransferListActivity.class);
			final ExpandableListView reception = (ExpandableListView) transfer.findViewById(R.id.reception_list_view);
			// The site row is still listed even with no groups left under it, hence one group and
			// zero children.
			await("the site", () -> reception.getExpandableListAdapter().getGroupCount() == 1);
			assertEquals(0, reception.getExpandableListAdapter().getChildrenCount(0));
			((SearchView) transfer.findViewById(R.id.transfer_reception_search_view)).setQuery("夜间", false);
			// A query that matches nothing filters the site row itself out, leaving no groups.
			assertEquals(0, reception.getExpandableListAdapter().getGroupCount());
		}
		finally
		{
			// Empties the live array and puts the copied groups back in their order, so the site's
			// groups are as they were before the test.
			for (int i = standIn.site.groups.length() - 1; i >= 0; i--)
			{
				standIn.site.groups.remove(i);
			}
			for (int i = 0; i < groups.length(); i++)
			{
				standIn.site.groups.put(groups.get(i));
			}
		}
	}

	@Test
	public void transfersToAGroupAndToOneAgentHandTheVisitorOver() throws Exception
	{
		visitors.enter("tia", "tia", "lily");
		tapFunction(openChat("tia"), TRANSFER);
		TransferListActivity transfer = startedBy(consultations, TransferListActivity.class);
		// the reception groups of the site, with their loads; the night group has no other agent
		final ExpandableListView reception = (ExpandableListView) transfer.findViewById(R.id.reception_list_view);
		// The one top-level row is the site, and its children are the groups with their loads.
		await("the reception groups", () -> reception.getExpandableListAdapter().getGroupCount() == 1);
		reception.expandGroup(0);
		View row = reception.getExpandableListAdapter().getChildView(0, 0, false, null, reception);
		assertEquals("默认接待组", ((TextView) row.findViewById(R.id.transfer_group_name_text)).getText().toString());
		assertEquals("负载：10", ((TextView) row.findViewById(R.id.transfer_group_load_text)).getText().toString());
		SearchView search = (SearchView) transfer.findViewById(R.id.transfer_reception_search_view);
		// After filtering to one group, position 1 is that group; transferring to it gives only
		// the tip toast and no hand-over.
		search.setQuery("夜间", false);
		assertEquals(1, reception.getExpandableListAdapter().getChildrenCount(0));
		reception.performItemClick(null, 1, 0);
		transfer.findViewById(R.id.transfer_reception_group_btn).performClick();
		assertEquals(app.getString(R.string.xncustomerui_transfer_reception_tip_1), ShadowToast.getTextOfLatestToast());
		// Clearing the query brings the full list back, so position 1 is the first group again and
		// the confirm dialog hands the visitor over.
		search.setQuery("", false);
		reception.performItemClick(null, 1, 0);
		transfer.findViewById(R.id.transfer_reception_group_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		await("tia with admin", () -> "kf_1000_ISME9754_T2D_admin".equals(visitors.conversation("tia").agentId));

		// one agent of a customer-service group
		visitors.enter("ula", "ula", "lily");
		tapFunction(openChat("ula"), TRANSFER);
		transfer = startedBy(consultations, TransferListActivity.class);
		// Switches to the second tab, whose list groups agents by service group instead of by
		// reception group.
		transfer.findViewById(R.id.administration_group_text).performClick();
		final ExpandableListView groups = (ExpandableListView) transfer.findViewById(R.id.administration_list_view);
		await("the agent groups", () -> groups.getExpandableListAdapter().getGroupCount() == 1);
		groups.expandGroup(0);
		// Position 2 under the expanded group 0 is its second child, which opens the agent list of
		// that group from the transfer screen.
		groups.performItemClick(null, 2, 0);
		TransferUserActivity agents = startedBy(transfer, TransferUserActivity.class);
		assertEquals("售后客服组", ((TextView) agents.findViewById(R.id.title_text)).getText().toString());
		// The first agent in the group's list; confirming moves the conversation to that agent.
		shadowOf(agents.getListView()).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_confirm).performClick();
		await("ula with tom", () -> "kf_1000_ISME9754_T2D_tom".equals(visitors.conversation("ula").agentId));
	}

	@Test
	public void anInvitedVisitorsEvaluationComesBackAndABlacklistedVisitorIsRefused() throws Exception
	{
		visitors.enter("bea", "bea", "lily");
		tapFunction(openChat("bea"), BLACKLIST);
		// The refusal map for the agent must hold the visitor with the value 1 once the blacklist
		// call has reached the server.
		await("bea refused", () -> standIn.agents.refused(LILY) != null && Integer.valueOf(1).equals(standIn.agents.refused(LILY).get("bea")));

		// the visitor under the id the chat library gives it in the visitor side
		String ivy = "kf_1000_ISME9754_ivy";
		String chat = visitors.enter(ivy, ivy, "lily");
		tapFunction(openChat(ivy), INVITE);
		// The invite function reaches the visitor as a message of type 5, matched in the read
		// response.
		await("the evaluation request at the visitor", () -> visitors.visitor("read?chatsessionid=" + chat).contains("\"type\":\"5\""));

		// the visitor in the chat library's visitor side: the request is the evaluation form
		AgentScreens.logOut();
		assertEquals(0, SdkProvider.getInstance().initSdk(app, "kf_1000", "AndroidAPP", 0, 0));
		SdkProvider.getInstance().sendAction("ivy", "ivy", 0);
		final ChatActivity visitorChat = openChat(LILY);
		await("the evaluation form", () -> row(visitorChat, R.id.valuation_submit) != null);
		// The form row is fetched again after each click, because the list may rebuild its rows
		// when the form changes.
		row(visitorChat, R.id.valuation_submit).findViewById(R.id.rl_unsatisfied).performClick();
		View form = row(visitorChat, R.id.valuation_submit);
		((EditText) form.findViewById(R.id.sdk_support2)).setText("等太久");
		form.findViewById(R.id.valuation_submit).performClick();
		await("the evaluation at the server", () -> visitors.conversation(ivy).evaluation != null);
		// Choosing the unsatisfied option gives the score 2.
		assertEquals(2, visitors.conversation(ivy).evaluation.getInt("evaluatescore"));
		await("the evaluation's system message", () -> row(visitorChat, R.id.tv_systemmsg_text) != null);
		String text = ((TextView) row(visitorChat, R.id.tv_systemmsg_text).findViewById(R.id.tv_systemmsg_text)).getText().toString();
		// The system message shown to the visitor starts with the chosen rating and ends with the
		// typed suggestion.
		assertTrue(text, text.startsWith("访客评价：不满意;") && text.endsWith("建议：等太久"));
	}

	@Test
	public void aCameraPhotoReachesTheVisitorAndAReceivedPictureOpensFullScreenAndIsSaved() throws Exception
	{
		// the folders on this test's storage, which the FileProvider serves (the statics outlive a
		// test: the first test's folder is given back after)
		String storageDir = ChatUtils.storageDir;
		// ChatUtils.storageDir is static and outlives this test, so it is pointed at Robolectric's
		// external storage here and restored in the finally block.
		ChatUtils.storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoneng/";
		ConfigStore.update(app, true, null, 1);
		try
		{
			// The steps run in a helper so that the finally block above covers every failure.
			takeAndSavePictures();
		}
		finally
		{
			ChatUtils.storageDir = storageDir;
		}
	}

	private void takeAndSavePictures() throws Exception
	{
		final String chat = visitors.enter("cal", "cal", "lily");
		ChatActivity agentChat = openChat("cal");
		// a camera app that writes its photo where it is asked to, through the FileProvider
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowCameraActivity shoot = Robolectric.buildActivity(ShowCameraActivity.class).setup().get();
		Intent capture;
		// The screen may start other activities for a result before the capture, so started
		// intents are skipped until the one with the capture action comes up.
		do
		{
			capture = shadowOf(shoot).getNextStartedActivityForResult().intent;
		}
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the provider's "external" root (file_paths.xml)
		assertEquals("content://cn.xiaoneng.app.fileProvider/external/", output.toString().substring(0, 48));
		// The Uri path minus its /external/ root names the file under external storage, where an
		// 800 by 600 JPEG is written as a camera would.
		File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Returning RESULT_OK lets the screen upload the photo and finish; it reaches the visitor
		// as a type 2 message.
		shadowOf(shoot).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(shoot.isFinishing());
		await("the photo at the visitor", () -> visitors.visitor("read?chatsessionid=" + chat).contains("\"type\":\"2\""));

		// the visitor's picture, opened full screen and saved
		File sent = new File(app.getFilesDir(), "sea.png");
		// 320 pixels wide, so the full picture can be told from a thumbnail in the await below.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", sent);
		assertTrue(HttpClient.post(standIn.httpsBase() + "visitor/image?chatsessionid=" + chat + "&filename=sea.png", sent) != null);
		await("the visitor's picture", () -> row(agentChat, R.id.l_tv_chatimage) != null);
		row(agentChat, R.id.l_tv_chatimage).findViewById(R.id.l_tv_chatimage).performClick();
		final ShowPictureActivity picture = startedBy(agentChat, ShowPictureActivity.class);
		final ImageView shown = (ImageView) picture.findViewById(R.id.show_image_item);
		// the full picture, after the thumbnail that may show first
		await("the picture full screen", () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 320);
		// where the folder cannot be made nothing is saved, and nothing said
		File saved = new File((String) ConfigStore.getValues().get("xn_pic_user_manage_dir"));
		deleteAll(saved);
		assertTrue(saved.createNewFile());
		ShadowToast.reset();
		picture.findViewById(R.id.tv_stolocal).performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// With the blocker gone, the same click creates the folder, shows the success toast and
		// saves exactly one file whose name ends in user.png.
		assertTrue(saved.delete());
		picture.findViewById(R.id.tv_stolocal).performClick();
		assertEquals(app.getString(R.string.xn_tt_savepicture_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved.list((dir, name) -> name.endsWith("user.png")).length);
	}

	@Test
	public void aVisitorsVoicePlaysItsVideoOpensItsLinkBrowsesAndItsTextIsCopied() throws Exception
	{
		final String chat = visitors.enter("val", "val", "lily");
		final ChatActivity agentChat = openChat("val");
		File voice = new File(app.getFilesDir(), "hello.amr");
		// Any bytes with the AMR header will do, since only the download and playback start are
		// checked.
		Files.write(voice.toPath(), "#!AMR\n voice".getBytes("UTF-8"));
		HttpClient.post(standIn.httpsBase() + "visitor/voice?chatsessionid=" + chat + "&duration=3", voice);
		await("the voice row", () -> row(agentChat, R.id.i_tv_chatccl) != null);
		String played = null;
		// Keeps the local path of the last AudioMessage in the session, built as the audio folder
		// plus the message id plus .amr.
		for (BaseMessage message : ChatManager.getInstance().getCurrentSession().messages)
		{
			played = message instanceof AudioMessage ? ConfigStore.getValues().get("xn_audio_dir") + message.msgId + ".amr" : played;
		}
		// Robolectric's media player is given a 3000 ms entry for that path so that playback of
		// the downloaded file can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(3000, 0));
		row(agentChat, R.id.i_tv_chatccl).findViewById(R.id.i_tv_chatccl).performClick();
		// The list's adapter is wrapped for its headers, so the chat adapter and its isPlaying
		// flag are taken from inside the wrapper.
		final ChatMsgAdapter messages = (ChatMsgAdapter) ((HeaderViewListAdapter) ((ListView) agentChat.findViewById(R.id.xn_chat_list)).getAdapter()).getWrappedAdapter();
		await("the voice playing", () -> messages.isPlaying);
		// The file played has the same bytes the visitor posted, so it was downloaded to the
		// expected path.
		assertEquals("#!AMR\n voice", new String(Files.readAllBytes(new File(played).toPath()), "UTF-8"));

		// The same bytes posted as a video; only the row and the player intent it starts are
		// checked.
		HttpClient.post(standIn.httpsBase() + "visitor/video?chatsessionid=" + chat + "&filename=clip.mp4", voice);
		await("the video row", () -> row(agentChat, R.id.left_vv) != null);
		row(agentChat, R.id.left_vv).findViewById(R.id.left_vv).performClick();
		Intent video = shadowOf(agentChat).getNextStartedActivity();
		assertEquals(XNVideoPlayer.class.getName(), video.getComponent().getClassName());
		// The player gets a download URL on the file server, not the local file.
		assertTrue(video.getStringExtra("videourl").startsWith(standIn.httpsBase() + "file/download?file="));

		final String page = standIn.httpsBase() + "visitor/read?chatsessionid=" + chat;
		visitors.say(chat, "see " + page);
		await("the link row", () -> text(agentChat, "see ") != null);
		TextView said = text(agentChat, "see ");
		((Spanned) said.getText()).getSpans(0, said.length(), ClickableSpan.class)[0].onClick(said);
		XNExplorerActivity browser = startedBy(agentChat, XNExplorerActivity.class);
		WebView web = (WebView) browser.findViewById(R.id.wv_xn_explorer);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// a link to a new window loads here too: no chrome client makes windows
		assertFalse(web.getSettings().supportMultipleWindows());
		// a link in the page stays in the browser; the pages visited, as the engine keeps them
		String next = standIn.httpsBase() + "flashserver?siteid=kf_1000";
		// Returning true means the client has loaded the URL in this same view instead of passing
		// it on to another app.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		// Two history entries allow one step back and one step forward, each of which must call
		// the engine once.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(next);
		browser.findViewById(R.id.iv_explorer_back2).performClick();
		browser.findViewById(R.id.iv_explorer_go2).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());

		said.performLongClick();
		// A long click opens the popup whose copy button puts the whole row text, link included,
		// on the clipboard.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_copytext).performClick();
		assertEquals("see " + page, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	/** The text view of the first text row whose text starts so, or null. */
	private static TextView text(ChatActivity chat, String start)
	{
		// Starts at the header count, because the adapter's positions include the list headers;
		// each row is built fresh with no view to reuse.
		ListView list = (ListView) chat.findViewById(R.id.xn_chat_list);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatcontent);
			if (text != null && text.getText().toString().startsWith(start))
			{
				return text;
			}
		}
		return null;
	}

	private static void deleteAll(File file)
	{
		// listFiles returns null for a plain file or a missing path, so the loop is skipped and
		// only the delete runs.
		File[] inside = file.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++)
		{
			deleteAll(inside[i]);
		}
		file.delete();
	}

	/** The first row of the chat's list that has the view, or null. */
	private static View row(ChatActivity chat, int viewId)
	{
		// Scans the rows in list order and returns the first that contains the view, building each
		// row without a view to reuse.
		ListView list = (ListView) chat.findViewById(R.id.xn_chat_list);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(viewId) != null)
			{
				return row;
			}
		}
		return null;
	}

	/** As a tap on the visitor's row of the list does (in the visitor's app: on the agent). */
	private ChatActivity openChat(String settingId) throws Exception
	{
		// startChat returns 0 on success and is started from the application, so startedBy reads
		// the application's started activities.
		assertEquals(0, SdkProvider.getInstance().startChat(app, settingId, settingId, null, null, null, false));
		ChatActivity chat = startedBy(app, ChatActivity.class);
		// The chat is usable only once the agent has taken it, which the current session marks as
		// transferred.
		await("the chat taken by the agent", () -> ChatManager.getInstance().getCurrentSession().isTransferred);
		return chat;
	}

	private static void tapFunction(ChatActivity chat, int item)
	{
		// The plus button shows the panel; page 1 of its pager holds the function grid, taken
		// through instantiateItem.
		chat.findViewById(R.id.btn_plus).performClick();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.vp_contains);
		GridView grid = (GridView) pager.getAdapter().instantiateItem(pager, 1);
		grid.performItemClick(null, item, item);
		// Runs work posted to the main looper, so that the activity the function starts is
		// recorded before startedBy reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen of the activity the context started last, set up. */
	private static <T extends Activity> T startedBy(android.content.Context context, Class<T> screen)
	{
		// An activity and the application each keep their own record of started activities, so the
		// shadow used depends on the context's type.
		Intent started = context instanceof Activity ? shadowOf((Activity) context).getNextStartedActivity()
				: shadowOf((Application) context).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Built with the started intent so the screen sees the extras the chat put in it.
		return Robolectric.buildActivity(screen, started).setup().get();
	}
}
