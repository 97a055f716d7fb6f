/*
 * Robolectric tests for the app's utility classes: a named preferences store, writing a
 * quick-reply XML file to the cache dir and parsing it into groups, building picture and file
 * messages from a parameter map, turning error codes into texts, PeriodicRunner scheduling, and
 * XML parsing of malformed, indented and entity-bearing input. Most tests build their own objects
 * and share no state. The picture/file test sets the SessionManager singleton's context before the
 * message factories run.
 */
package cn.xiaoneng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.R;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.model.ConsultGroup;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class UtilTest
{

	@Test
	public void missingPreferenceReadsAsNull()
	{
		Context context = RuntimeEnvironment.getApplication();
		// A second PrefsStore with the same name reads the value at the end, so the test expects
		// the put to be stored under the name and not only held in the first instance.
		PrefsStore store = new PrefsStore(context, "test_prefs");
		assertNull(store.getString("first"));
		store.putString("first", "0");
		assertEquals("0", new PrefsStore(context, "test_prefs").getString("first"));
	}

	@Test
	public void phraseFileWrittenAndParsedIntoGroups() throws Exception
	{
		String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/fastreply/";
		FileUtils.writeFile(dir, "u1.xml", "<replymessage>\n<group id=\"1\" name=\"问候\">\n"
				+ "<label id=\"11\">【你好】您好，请问有什么可以帮您？</label>\n<label id=\"12\">【再见】再见</label>\n</group>\n"
				+ "<group id=\"2\" name=\"空\"></group>\n<group id=\"3\" name=\"售后\">\n<label id=\"31\">【退货】七天内可退</label>\n</group>\n</replymessage>");

		// The file has three groups, but group 2 has no labels and the expected size is 2, so a
		// group without labels is expected to be dropped. Each response keeps its bracketed prefix
		// in its text.
		ArrayList<ConsultGroup> groups = XmlGroupParser.parseGroups(FileUtils.openInputStream(dir, "u1.xml"), "replymessage");

		assertEquals(2, groups.size());
		assertEquals("问候", groups.get(0).getGroupName());
		assertEquals(2, groups.get(0).getResponses().size());
		assertEquals("【再见】再见", groups.get(0).getResponses().get(1).getResponse());
		assertEquals("售后", groups.get(1).getGroupName());
		// A file that is absent is expected to give null rather than throw.
		assertNull(FileUtils.openInputStream(dir, "missing.xml"));
	}

	@Test
	public void pictureAndFileMapsKeepTheirText()
	{
		SessionManager.getInstance().context = RuntimeEnvironment.getApplication();
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "2");
		params.put("msg", "the receipt");
		params.put("url", "http://127.0.0.1/p?id=1");
		params.put("sourceurl", "http://127.0.0.1/p?id=1");
		assertEquals("the receipt", PictureMessage.createFromMap("guest1", null, 1000, params).text);
		// The same map is reused and only "type" changes from 2 to 1. Both factories are expected
		// to take their text from "msg".
		params.put("type", "1");
		assertEquals("the receipt", FileMessage.createFromMap("guest1", null, 1000, params).text);
	}

	@Test
	public void errorCodesTurnIntoTexts()
	{
		// XNApplication has put the texts into StringCache
		ErrorMessages messages = ErrorMessages.getInstance();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.xnutil_error_10005), messages.getMessage("10005"));
		// An unknown code comes back as the code itself, null gives the generic unknown-error
		// text, and a non-numeric text passes through unchanged.
		assertEquals("99999", messages.getMessage("99999"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.xnutil_unknown_error), messages.getMessage(null));
		assertEquals("网站不存在", messages.getMessage("网站不存在"));
	}

	@Test
	public void periodicTaskRunsAgainAfterTheTimerStopped() throws Exception
	{
		PeriodicRunner runner = new PeriodicRunner();
		final CountDownLatch first = new CountDownLatch(1);
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				first.countDown();
			}
		};
		runner.addTask(task, 100);
		assertTrue(first.await(3, TimeUnit.SECONDS));
		// Once the only task is removed, the addTask call below must get ticks going again, or the
		// second latch times out after 3 seconds.
		runner.removeTask(task);

		final CountDownLatch second = new CountDownLatch(1);
		runner.addTask(new Runnable()
		{
			@Override
			public void run()
			{
				second.countDown();
			}
		}, 100);
		assertTrue(second.await(3, TimeUnit.SECONDS));
	}

	@Test
	public void tasksRemovingThemselvesLeaveTheOthersTheirTick() throws Exception
	{
		final PeriodicRunner runner = new PeriodicRunner();
		final CountDownLatch ran = new CountDownLatch(10);
		for (int i = 0; i < 10; i++)
		{
			runner.addTask(new Runnable()
			{
				@Override
				public void run()
				{
					// Each of the ten tasks removes itself from inside its own run. The latch only
					// reaches zero if that removal does not stop the other tasks from running on
					// the same tick.
					runner.removeTask(this);
					ran.countDown();
				}
			}, 100);
		}
		// all on the first tick, a second after they were added
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void anHtmlPageInPlaceOfTheXmlEndsTheParse() throws Exception
	{
		final String page = "<!doctype html><html><body>502 Bad Gateway</body></html>";
		// Each parse runs on its own executor thread, so a parse that hangs on the HTML page fails
		// at get's 5-second timeout instead of blocking the test thread. Both parses are expected
		// to return an empty map.
		Future<Map<String, String>> servers = Executors.newSingleThreadExecutor().submit(() -> ChatUtils.parseXmlToMap("flashserver", page, null));
		assertTrue(servers.get(5, TimeUnit.SECONDS).isEmpty());
		Future<Map<String, String>> message = Executors.newSingleThreadExecutor().submit(() -> ChatUtils.parseMsgXml(page));
		assertTrue(message.get(5, TimeUnit.SECONDS).isEmpty());
	}

	@Test
	public void indentedXmlAndReferencesReadAsTheirText()
	{
		// The whitespace between elements is expected to be ignored. "&lt;" and "&#65;" decode to
		// "<" and "A", and a bare "&" with no entity after it is kept as it is.
		Map<String, String> map = XmlMapParser.parseToMap("<r>\n  <a>x &lt; y &#65;</a>\n  <b>1 & 2</b>\n</r>", null);
		assertEquals("x < y A", map.get("a"));
		assertEquals("1 & 2", map.get("b"));
		assertEquals("a < b & c", ChatUtils.parseMsgXml("<msg type=\"1\">a &lt; b & c</msg>").get("msg"));
	}

	@Test
	public void subgroupsAndLabelsHangUnderTheGroupsHoldingThem()
	{
		// A holds B and E. B holds C and D and no labels, and E holds one label "e". The asserts
		// check that each subgroup and label attaches to the innermost group around it.
		ArrayList<ConsultTypeGroup> tree = XmlGroupParser.parseGroupTree(new ByteArrayInputStream(("<consulttype><group id=\"1\" name=\"A\">"
				+ "<group id=\"2\" name=\"B\"><group id=\"3\" name=\"C\"></group><group id=\"4\" name=\"D\"></group></group>"
				+ "<group id=\"5\" name=\"E\"><label id=\"6\">e</label></group></group></consulttype>").getBytes()), "consulttype");
		ConsultTypeGroup b = tree.get(0).getSubGroups().get(0);
		assertEquals(2, b.getSubGroups().size());
		assertEquals("D", b.getSubGroups().get(1).getGroupName());
		assertEquals(0, b.getLabels().size());
		assertEquals("e", tree.get(0).getSubGroups().get(1).getLabels().get(0).getConsult());
	}
}
