/*
 * End-to-end tests of the left-message tab, index 1 of the real tab host, for the agent lily.
 * Messages are left through the StandIn server's visitor front, the tab is opened, and each test
 * waits until the pending label shows the expected count. List items are tapped to start the
 * pending or processed detail screens, and replies sent from there move a message to processed.
 * The server's list of left messages is cleared before each test and read or changed only while
 * holding the lock on standIn.chats.
 */
package cn.xiaoneng.leavemsg;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.RealTabs;
import cn.xiaoneng.app.activity.TabHostActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgOverActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgWaitActivity;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.util.HttpClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class LeaveMsgTabTest
{
	private StandIn standIn;
	private TabHostActivity tabs;
	// The left-message tab's view, which openTab sets; every id lookup in text and names starts
	// from it.
	private View tab;

	/** Logged out, and no left messages kept from earlier tests. */
	@Before
	public void start() throws Exception
	{
		AgentScreens.logOut();
		standIn = StandIn.startInProcess();
		// The lock keeps these changes apart from the server's own access to the same list.
		synchronized (standIn.chats)
		{
			standIn.chats.leftMessages().clear();
		}
	}

	@After
	public void end()
	{
		AgentScreens.logOut();
	}

	@Test
	public void theListsCountTheSitesMessagesAndOpenOnPending() throws Exception
	{
		leave("v1", "Ann", "13800000001", "", "please call");
		leave("v2", "Ben", "", "ben@example.com", "send the bill");
		// Both new messages are unhandled, so pending shows 2 and processed shows 0.
		openTab("待处理(2)");
		assertEquals("全部(2)", text(R.id.all_leavemsg));
		assertEquals("已处理(0)", text(R.id.do_leavemsg));
		// The pager starts on page 1, the pending list.
		assertEquals(1, ((ViewPager) tab.findViewById(R.id.leave_msg_viewpager)).getCurrentItem());
		// The tab bar badge repeats the pending count.
		assertEquals("2", ((TextView) tabs.findViewById(cn.xiaoneng.app.R.id.tab_leavemsg_count_text)).getText().toString());
		assertEquals(View.VISIBLE, tabs.findViewById(cn.xiaoneng.app.R.id.leavemsg_count_layout).getVisibility());
		assertEquals("Ann;Ben;", names(R.id.leavelist_wait));
		assertEquals(View.GONE, tab.findViewById(R.id.pending_leave_msg_empty_list_layout).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.processed_leave_msg_empty_list_layout).getVisibility());
	}

	@Test
	public void aTapOpensTheDetailOfItsListWhosePageOpensInTheBrowser() throws Exception
	{
		long time = leave("v3", "Cid", "13800000003", "cid@example.com", "where is my order");
		leave("v4", "Dee", "", "", "done before");
		synchronized (standIn.chats)
		{
			List<JSONObject> left = standIn.chats.leftMessages();
			// The first message gets a page URL and lily as its agent; the second is marked
			// handled with status 1, so pending counts only one.
			left.get(0).put("pageurl", "https://127.0.0.1:18080/visitor/shop").put("agentid", standIn.site.fullId("lily"));
			left.get(1).put("status", 1);
		}
		openTab("待处理(1)");

		Activity wait = open(R.id.leavelist_wait, 1, LeaveMsgWaitActivity.class).get();
		assertEquals("Cid", text(wait, R.id.r_customername));
		assertEquals("where is my order", text(wait, R.id.r_content));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), text(wait, R.id.r_createtime));
		assertEquals("13800000003", text(wait, R.id.r_customerphone));
		assertEquals("cid@example.com", text(wait, R.id.r_customermail));
		// The agent is shown by the short name, not by the full id from fullId.
		assertEquals("lily", text(wait, R.id.target_kf_name));
		wait.findViewById(R.id.leave_webpage_url).performClick();
		// The page link starts the in-app browser with the URL in the intent.
		assertEquals("https://127.0.0.1:18080/visitor/shop", AgentScreens.started(XNExplorerActivity.class).getStringExtra("urlintextmsg"));

		Activity over = open(R.id.leavelist_over, 1, LeaveMsgOverActivity.class).get();
		assertEquals("Dee", text(over, R.id.r_customername));
		assertEquals("done before", text(over, R.id.r_content));
	}

	@Test
	public void aReplyIsRefusedOfflineAndOnlineMovesTheMessageToProcessed() throws Exception
	{
		leave("v5", "Eve", "13800000005", "", "need help");
		openTab("待处理(1)");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the detail screen shows its banner and refuses the reply.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<LeaveMsgWaitActivity> offline = open(R.id.leavelist_wait, 1, LeaveMsgWaitActivity.class);
		final View offlineBanner = offline.get().findViewById(R.id.network_status_layout);
		await("the no-network banner", () -> offlineBanner.getVisibility() == View.VISIBLE);
		offline.get().findViewById(R.id.leave_submit).performClick();
		assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertFalse(offline.get().isFinishing());
		// The offline screen is destroyed before the network comes back, so only the new screen
		// sees that change.
		offline.pause().stop().destroy();

		shadowOf(cm).setActiveNetworkInfo(network);
		Activity wait = open(R.id.leavelist_wait, 1, LeaveMsgWaitActivity.class).get();
		// phone only: the SMS reply is chosen, the mail reply can't be
		assertTrue(wait.findViewById(R.id.msg_reply).isClickable());
		assertFalse(wait.findViewById(R.id.email_reply).isClickable());
		submit(wait, "we will call you");
		assertTrue(wait.isFinishing());

		// The reply goes to the server and the list refreshes asynchronously; the processed label
		// confirms both.
		await("the reply and the refresh", () -> "已处理(1)".equals(text(R.id.do_leavemsg)));
		JSONObject reply;
		synchronized (standIn.chats)
		{
			reply = standIn.chats.leftMessages().get(0).getJSONObject("reply");
		}
		assertEquals("note", reply.getString("sub_type"));
		assertEquals("we will call you", reply.getString("notecontent"));
		assertEquals("13800000005", reply.getString("phonenumber"));
		assertEquals("待处理(0)", text(R.id.un_leavemsg));
		assertEquals("Eve;", names(R.id.leavelist_over));
		// With nothing pending, the badge becomes INVISIBLE.
		assertEquals(View.INVISIBLE, tabs.findViewById(cn.xiaoneng.app.R.id.leavemsg_count_layout).getVisibility());
		assertEquals("we will call you", text(open(R.id.leavelist_over, 1, LeaveMsgOverActivity.class).get(), R.id.tv_content));
	}

	@Test
	public void theProcessedDetailShowsTheMailReplyAndTheNoReplyNote() throws Exception
	{
		leave("v6", "Fay", "", "fay@example.com", "where is my refund");
		leave("v7", "Gus", "", "", "all fine");
		openTab("待处理(2)");
		// mail only: the mail reply is chosen; neither: no reply
		submit(open(R.id.leavelist_wait, 1, LeaveMsgWaitActivity.class).get(), "refund sent");
		await("the mail reply", () -> "已处理(1)".equals(text(R.id.do_leavemsg)));
		submit(open(R.id.leavelist_wait, 1, LeaveMsgWaitActivity.class).get(), "nothing to do");
		await("the no-reply note", () -> "已处理(2)".equals(text(R.id.do_leavemsg)));
		assertEquals("refund sent", text(open(R.id.leavelist_over, 1, LeaveMsgOverActivity.class).get(), R.id.tv_content));
		// Processed keeps the order the replies were sent in: Fay, then Gus.
		assertEquals("nothing to do", text(open(R.id.leavelist_over, 2, LeaveMsgOverActivity.class).get(), R.id.tv_content));
	}

	/** A visitor leaves a message through the visitor front; the time the stand-in keeps. */
	private long leave(String visitorId, String name, String phone, String email, String message) throws Exception
	{
		// Only the email and the message are URL-encoded; the names and phone numbers used here
		// are plain text.
		HttpClient.get(standIn.httpsBase() + "visitor/leavemsg?siteid=" + standIn.site.siteId + "&visitorid=" + visitorId + "&name=" + name
				+ "&phone=" + phone + "&email=" + URLEncoder.encode(email, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8"));
		synchronized (standIn.chats)
		{
			List<JSONObject> left = standIn.chats.leftMessages();
			// The message just left is the last one in the server's list.
			return left.get(left.size() - 1).getLong("time");
		}
	}

	/** Lily logs in and opens the left-message tab, until its pending label reads so. */
	private void openTab(final String pending) throws Exception
	{
		tabs = new AgentScreens().login("lily", "lily123").tabs;
		tabs.getTabHost().setCurrentTab(1);
		tab = tabs.getTabHost().getCurrentView();
		// The label is read from the tab, which shows the count once the list has loaded from the
		// server.
		await(pending, () -> pending.equals(text(R.id.un_leavemsg)));
	}

	/** Taps the list's message at position (the first at 1, below the header); the detail screen it starts. */
	private <T extends Activity> ActivityController<T> open(int listId, int position, Class<T> detail)
	{
		ListView list = (ListView) tab.findViewById(listId);
		// The list has a header at position 0, so the first message is at 1. The view comes from
		// the adapter, because the list may not be laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// started returns the intent that the tap started; the detail screen is then built from
		// it.
		Intent intent = AgentScreens.started(detail);
		return Robolectric.buildActivity(detail, intent).setup();
	}

	/** Sends the reply the detail screen chose, once its network check has passed. */
	private static void submit(Activity wait, String reply) throws Exception
	{
		final View banner = wait.findViewById(R.id.network_status_layout);
		// The banner is forced visible, so its return to GONE shows that the screen's own network
		// check has run.
		banner.setVisibility(View.VISIBLE);
		await("the network check", () -> banner.getVisibility() == View.GONE);
		((EditText) wait.findViewById(R.id.et_dealcontent)).setText(reply);
		wait.findViewById(R.id.leave_submit).performClick();
	}

	private String names(int listId)
	{
		ListView list = (ListView) tab.findViewById(listId);
		String names = "";
		// Starts after the header views; the adapter's count includes them.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			names += text(list.getAdapter().getView(i, null, list), R.id.tv_nname) + ";";
		}
		return names;
	}

	private String text(int id)
	{
		return text(tab, id);
	}

	private static String text(Activity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
