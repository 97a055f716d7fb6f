package cn.xiaoneng.t2dui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.app.activity.LoginActivity;
import cn.xiaoneng.app.activity.TabHostActivity;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.util.HttpClient;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ChatService;
import standin.StandIn;

/**
 * The agent's screens as a test reaches them: the login screen filled in and sent, the tab host it
 * opens with the consultation list as its first tab, and the stand-in's visitor front; with what
 * the tests share around them: the logout they start and end with, the screen a screen started,
 * and waiting for what the connections' threads hand to the main looper.
 */
public class AgentScreens
{
	public final StandIn standIn;
	/** The login screen the last {@link #login} was sent from. */
	public LoginActivity loginScreen;
	public TabHostActivity tabs;

	/** The stand-in, the one started in this process. */
	public AgentScreens() throws Exception
	{
		standIn = StandIn.startInProcess();
	}

	/** No login and no connection (the chat's included), as after a logout; tests start and end with it. */
	public static void logOut()
	{
		AppGlobals.closeAppResources();
		// the chat library closes its connection on the main thread
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the agent in through the login screen and opens the tab host it starts. */
	public AgentScreens login(String user, String password) throws Exception
	{
		GlobalParams.ConfigConstants.token = null;
		final LoginActivity login = loginScreen = send(standIn.site.siteId, user, password);
		final Intent[] started = new Intent[1];
		await("the tab host", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(TabHostActivity.class.getName(), started[0].getComponent().getClassName());
		// what the login sets last (the user code): the list and the rest come after it
		await("the user code", () -> GlobalParams.ConfigConstants.token != null);
		tabs = Robolectric.buildActivity(TabHostActivity.class, started[0]).setup().get();
		return this;
	}

	/** Opens the login screen, fills it in and sends it (the login button): the login screen. */
	public static LoginActivity send(String siteId, String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(cn.xiaoneng.app.R.id.et_login_siteid)).setText(siteId);
		((EditText) login.findViewById(cn.xiaoneng.app.R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(cn.xiaoneng.app.R.id.et_login_password)).setText(password);
		login.findViewById(cn.xiaoneng.app.R.id.bt_login).performClick();
		return login;
	}

	/** The activity started last by any screen, of the class asked for. */
	public static Intent started(Class<?> activity)
	{
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	public ConsultationActivity consultations()
	{
		return (ConsultationActivity) list().getContext();
	}

	public ListView list()
	{
		return (ListView) tabs.getTabHost().getCurrentView().findViewById(R.id.msglist2);
	}

	/** The rows of the list as "name|message|unread" (unread "" when hidden). */
	public String rows()
	{
		return rows(list());
	}

	/** The rows of a consultation list (the tab's or a fragment's), as {@link #rows()}. */
	public static String rows(ListView list)
	{
		StringBuilder rows = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			TextView unread = (TextView) row.findViewById(R.id.consultation_item_unread);
			rows.append(text(row, R.id.consultation_item_name)).append('|').append(text(row, R.id.consultation_item_message)).append('|')
					.append(unread.getVisibility() == View.VISIBLE ? unread.getText() : "").append(';');
		}
		return rows.toString();
	}

	/** The list position (after the header row) of the visitor's row. */
	public int position(String name)
	{
		ListView list = list();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			if (text(list.getAdapter().getView(i, null, list), R.id.consultation_item_name).toString().equals(name))
			{
				return i;
			}
		}
		throw new AssertionError(name + " not in " + rows());
	}

	private static CharSequence text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText();
	}

	/** A visitor of the site comes to the agent: the conversation id. */
	public String enter(String visitorId, String name, String agent) throws Exception
	{
		return new JSONObject(visitor("enter?siteid=" + standIn.site.siteId + "&visitorid=" + visitorId + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&agent=" + agent)).getString("chatsessionid");
	}

	public void say(String chat, String text) throws Exception
	{
		visitor("say?chatsessionid=" + chat + "&text=" + URLEncoder.encode(text, "UTF-8"));
	}

	/** A request of the visitor front: its reply (a failed one fails the test). */
	public String visitor(String request)
	{
		String reply = HttpClient.get(standIn.httpsBase() + "visitor/" + request);
		assertNotNull(request, reply);
		return reply;
	}

	/** The stand-in's conversation of the visitor, or null. */
	public ChatService.Conversation conversation(String visitorId)
	{
		for (ChatService.Conversation c : standIn.chats.conversations())
		{
			if (c.visitorId.equals(visitorId))
			{
				return c;
			}
		}
		return null;
	}

	/** Runs the main looper until done, up to 20 s; the answers come from the connection's threads. */
	public static void await(String what, Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call())
			{
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("waited in vain for " + what);
	}
}
