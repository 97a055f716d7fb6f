/*
 * Tests the mine tab, index 2 of the real tab host, and the screens it opens: profile, cache
 * clearing, about and the update check, feedback, logout and the network banner. Each test logs in
 * through AgentScreens with a StandIn server started in-process, then works on the mine view that
 * openMine stores in the fields. One test instead drives UpdateUtils directly, against an HTTP
 * handler added to the server. Dialog steps go through confirm, which clicks the latest dialog and
 * runs the main looper so that the click's effects show up before the next assertion.
 */
package cn.xiaoneng.app.activity;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.RealTabs;
import cn.xiaoneng.app.R;
import cn.xiaoneng.app.update.UpdateUtils;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.PrefsStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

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

import standin.AgentService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class MineTabTest
{
	// Set up again in start for every test; the server's site, agents and tracked lists are read
	// through it.
	private StandIn standIn;
	// tabs and mine are filled by openMine and are null until it has run.
	private TabHostActivity tabs;
	private View mine;

	@Before
	public void start() throws Exception
	{
		AgentScreens.logOut();
		standIn = StandIn.startInProcess();
	}

	@After
	public void end()
	{
		AgentScreens.logOut();
	}

	@Test
	public void theProfileShowsTheAgentOfTheLoginAndOfTheSavedAccount() throws Exception
	{
		File png = File.createTempFile("head", ".png");
		// A blank 4x4 PNG, just enough for an image decoder to produce a bitmap from.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		JSONObject admin = standIn.site.agentOf(standIn.site.fullId("admin"));
		// The upload returns the file's URL. Storing it on admin's record makes the profile load
		// it as the head picture.
		admin.put("usericon", new JSONObject(HttpClient.post(standIn.httpsBase() + "file/upload?filename=head.png", png)).getString("url"));
		try
		{
			openMine("admin", "admin123");
			mine.findViewById(R.id.updata_bodydata).performClick();
			final Activity profile = Robolectric.buildActivity(PersonDataActivity.class, AgentScreens.started(PersonDataActivity.class)).setup().get();
			assertEquals("admin(小安)", text(profile, R.id.kf_name));
			assertEquals("管理员", text(profile, R.id.kf_identity));
			// A BitmapDrawable appears only after the image has been downloaded and decoded, so
			// this waits for it.
			await("the head image", () -> ((ImageView) profile.findViewById(R.id.iv_headpic)).getDrawable() instanceof BitmapDrawable);

			// after a restart, before any login: the saved account
			AgentScreens.logOut();
			// Clearing the in-memory user stands for an app restart. The profile built next,
			// without an intent, must show the account saved at login.
			GlobalParams.loginUser = null;
			Activity again = Robolectric.buildActivity(PersonDataActivity.class).setup().get();
			assertEquals("admin(小安)", text(again, R.id.kf_name));
			assertEquals("管理员", text(again, R.id.kf_identity));

			// an agent of the 客服 role
			openMine("tom", "tom123");
			mine.findViewById(R.id.updata_bodydata).performClick();
			// Built from the intent that the click started, the same way the admin's profile was
			// built above.
			assertEquals("客服", text(Robolectric.buildActivity(PersonDataActivity.class, AgentScreens.started(PersonDataActivity.class)).setup().get(), R.id.kf_identity));
		}
		finally
		{
			// Removed in finally so that later tests see admin without a head picture, even if
			// this test fails.
			admin.remove("usericon");
		}
	}

	@Test
	public void clearingTheCacheDeletesTheFilesOfTheCacheAndFilesFolders() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// 2048 bytes in the cache folder plus 1024 in the files folder: 3072 bytes, which the tab
		// shows as "3.00KB".
		File cached = write(new File(app.getCacheDir(), "cached.tmp"), 2048);
		File kept = write(new File(app.getFilesDir(), "kept.tmp"), 1024);
		openMine("tom", "tom123");
		assertEquals("3.00KB", text(mine, R.id.tv_cachesize));
		mine.findViewById(R.id.rl_clearcache).performClick();
		// clear_data is the text the confirmation dialog must show before the click.
		confirm(R.string.clear_data);
		// Files from both folders are removed, not only the cache.
		assertFalse(cached.exists() || kept.exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		// After clearing, the size is shown in a different format, "0.0M".
		assertEquals("0.0M", text(mine, R.id.tv_cachesize));
	}

	@Test
	public void aboutShowsTheVersionItsPagesAndNoUpdate() throws Exception
	{
		openMine("tom", "tom123");
		mine.findViewById(R.id.about_us).performClick();
		ActivityController<AboutUsActivity> controller = Robolectric.buildActivity(AboutUsActivity.class, AgentScreens.started(AboutUsActivity.class)).setup();
		Activity about = controller.get();
		assertEquals("版本：1.0", text(about, R.id.tv_version));
		about.findViewById(R.id.rl_function).performClick();
		AgentScreens.started(FunctionActivity.class);
		about.findViewById(R.id.rl_feedback).performClick();
		AgentScreens.started(FeedbackActivity.class);

		about.findViewById(R.id.rl_checkversion).performClick();
		// The version check posts its result, so the looper runs before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前已是最新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.xn_dialog_message)).getText().toString());

		// the update dots, here and on the tab, follow the check on every return
		final View dot = about.findViewById(R.id.update_tip_img);
		final View tabDot = tabs.findViewById(R.id.more_count_layout);
		dot.setVisibility(View.VISIBLE);
		tabDot.setVisibility(View.VISIBLE);
		// Pause and resume make the screen check again. The dots were forced visible, so a change
		// proves that the check on return hid them: GONE on the screen, INVISIBLE on the tab.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals(View.INVISIBLE, tabDot.getVisibility());
	}

	@Test
	public void feedbackIsCutAtItsLimitRefusedEmptyKeptWhenItFailsAndSentToTheTrackingServer() throws Exception
	{
		openMine("tom", "tom123");
		final Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.et_feedback);
		// 139 'a' followed by "b" is exactly 140 characters. Adding "c" exceeds the limit, and the
		// field keeps the first 140 characters.
		String limit = new String(new char[139]).replace('\0', 'a') + "b";
		text.setText(limit + "c");
		assertEquals("最多只能输入140个字", ShadowToast.getTextOfLatestToast());
		assertEquals(limit, text.getText().toString());

		// The count of tracked requests before any submit. It later proves that the blank and
		// failed submits added nothing and that the good one added exactly one.
		final int before = standIn.office.tracked.size();
		// A text of only spaces counts as empty.
		text.setText("  ");
		feedback.findViewById(R.id.bt_submitfeedback).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// the tracking server unreachable: the failure is told and the text stays to be sent again
		text.setText("the list is slow");
		String tracker = GlobalParams.trackServer;
		// Port 1 on the local host is not expected to accept a connection, so the send fails.
		// finally restores the real tracker for the resend below.
		GlobalParams.trackServer = "https://127.0.0.1:1/track";
		try
		{
			feedback.findViewById(R.id.bt_submitfeedback).performClick();
			await("the failure", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally
		{
			GlobalParams.trackServer = tracker;
		}
		assertFalse(feedback.isFinishing());

		// The text typed earlier is still in the field, so this click resends it to the restored
		// server.
		feedback.findViewById(R.id.bt_submitfeedback).performClick();
		await("the answer", () -> feedback.isFinishing());
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, standIn.office.tracked.size());
		// The new entry is at index before, being the first one added after the count was taken.
		Map<String, String> sent = standIn.office.tracked.get(before);
		assertEquals("the list is slow", sent.get("nodeparam"));
		assertEquals(standIn.site.siteId, sent.get("siteid"));
		assertEquals(standIn.site.fullId("tom"), sent.get("userid"));
	}

	@Test
	public void anUpdateCutOffMidwayIsDownloadedWholeTheNextTime() throws Exception
	{
		final byte[] apk = new byte[4096];
		Arrays.fill(apk, (byte) 7);
		final int[] requests = { 0 };
		// The nano time makes a path that no earlier handler on the same server uses.
		String path = "/update/cut" + System.nanoTime() + ".apk";
		standIn.addHttpHandler(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// A length of 0 makes the body chunked, so a cut-off body is not detectable from a
				// declared length.
				exchange.sendResponseHeaders(200, 0);
				// Whichever request comes first gets 1024 of the 4096 bytes, and then the exchange
				// is aborted by the exception; any later request gets all of them.
				if (requests[0]++ == 0)
				{
					// the connection drops after the first part
					exchange.getResponseBody().write(apk, 0, 1024);
					exchange.getResponseBody().flush();
					throw new IOException("connection lost");
				}
				exchange.getResponseBody().write(apk);
				exchange.close();
			}
		});
		File folder = Files.createTempDirectory("update").toFile();
		Activity about = Robolectric.buildActivity(Activity.class).setup().get();
		// Started twice with the same URL, folder and file name. Together with the count of 2
		// below, the test shows that the cut download is fetched again in full, not kept as a
		// partial file.
		UpdateUtils.startUpdate(about, standIn.httpsBase() + path.substring(1), folder.getPath(), "app.apk", null);
		UpdateUtils.startUpdate(about, standIn.httpsBase() + path.substring(1), folder.getPath(), "app.apk", null);
		final Intent[] install = new Intent[1];
		// The installer intent is started on the application, so the test waits until one appears.
		await("the installer", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(new File(folder, "app.apk").getPath(), install[0].getData().getPath());
		assertEquals(2, requests[0]);
		// The file must hold all 4096 bytes of value 7, not the 1024 from the cut response.
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(folder, "app.apk").toPath())));
	}

	@Test
	public void logoutForgetsTheAccountClosesTheConnectionAndTheNextStartLogsIn() throws Exception
	{
		// the guide was seen
		new PrefsStore(RuntimeEnvironment.getApplication(), GlobalParams.sharePreferenceName).put("first", "0");
		openMine("tom", "tom123");
		final String tom = standIn.site.fullId("tom");
		final AgentService.Session session = standIn.agents.session(tom);
		mine.findViewById(R.id.m_exit).performClick();
		// 0 means the dialog's text is not checked.
		confirm(0);
		AgentScreens.started(LoginActivity.class);
		// The mine view's context is the tab activity, which must be finishing.
		assertTrue(((Activity) mine.findViewById(R.id.m_exit).getContext()).isFinishing());
		// The saved account is removed, so the next start cannot log in by itself.
		assertFalse(new PrefsStore(RuntimeEnvironment.getApplication(), GlobalParams.sharePreferenceName).contains("currentloginuser"));
		// The close counts if the server session was replaced or the old one is no longer
		// connected.
		await("the connection closed", () -> standIn.agents.session(tom) != session || !session.connected);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		await("the splash screen's end", () -> welcome.isFinishing());
		AgentScreens.started(LoginActivity.class);
	}

	@Test
	public void theBannerTellsWhenTheNetworkIsGone() throws Exception
	{
		openMine("tom", "tom123");
		final View banner = mine.findViewById(R.id.network_status_layout);
		assertEquals(View.GONE, banner.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network is how the app sees no connection. The original info is restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		await("the banner", () -> banner.getVisibility() == View.VISIBLE);
		shadowOf(cm).setActiveNetworkInfo(network);
		await("the banner gone", () -> banner.getVisibility() == View.GONE);
	}

	/** The agent logs in and opens the mine tab. */
	private void openMine(String user, String password) throws Exception
	{
		tabs = new AgentScreens().login(user, password).tabs;
		// Index 2 is the mine tab. Under RealTabs this starts its activity, whose window becomes
		// the current view.
		tabs.getTabHost().setCurrentTab(2);
		mine = tabs.getTabHost().getCurrentView();
	}

	/** Confirms the dialog shown last, after checking its text (unless 0). */
	private static void confirm(int message)
	{
		// Only the most recently created dialog is checked; it must still be showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		if (message != 0)
		{
			assertEquals(dialog.getContext().getString(message), ((TextView) dialog.findViewById(R.id.xn_dialog_message)).getText().toString());
		}
		dialog.findViewById(R.id.xn_dialog_confirm).performClick();
		// The looper runs so that work the confirm button posted is done before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File write(File file, int size) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		// Zero-filled content of the requested size; only the size matters for the cache total.
		out.write(new byte[size]);
		out.close();
		return file;
	}

	private static String text(Activity activity, int id)
	{
		// The decor view covers the activity's whole window, so any id in its layout is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
