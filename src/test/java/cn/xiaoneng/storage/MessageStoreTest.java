/*
 * Checks that messages saved for one chat through the session's message store come back from
 * loadMessages. Saving a message a second time with the same msgId replaces it instead of adding a
 * row. A picture message built from a server-style parameter map gets its thumbnail, source and
 * local paths filled in. The session must hold a context and a user id before initCurrentUsersDB
 * is called.
 */
package cn.xiaoneng.storage;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.xiaoneng.core.message.TextMessage;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.ChatUtils;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest
{

	@Test
	public void textAndPictureMessagesSavedAndLoaded()
	{
		String chat = "kf_1000_9999";
		// SessionManager is reached through getInstance, so the context, user id and store set
		// here are shared with any other test that uses it.
		SessionManager session = SessionManager.getInstance();
		session.context = RuntimeEnvironment.getApplication();
		session.userId = "kf_1000_ISME9754_T2D_alice";
		session.initCurrentUsersDB(chat);

		TextMessage text = new TextMessage();
		text.msgId = "t1";
		text.userId = "guest1";
		text.settingId = chat;
		text.timestamp = 1000;
		text.text = "hello";
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "2");
		params.put("msgid", "p1");
		params.put("settingid", chat);
		params.put("oldfile", "a.jpg");
		params.put("extension", "jpg");
		// The escaped &amp; in url comes back as a plain & in pictureThumb, and sw=300&sh=300 is
		// appended to it, as the assertion below expects.
		params.put("url", "http://127.0.0.1/p?id=1&amp;v=2");
		params.put("sourceurl", "http://127.0.0.1/p?id=1");
		PictureMessage picture = PictureMessage.createFromMap("guest1", null, 2000, params);
		session.messageStore.saveMessage(text, chat);
		session.messageStore.saveMessage(picture, chat);
		// Same msgId t1 saved again with new text, so the load must give two messages, not three,
		// and only the newer text.
		text.text = "hello again";
		session.messageStore.saveMessage(text, chat);

		List<BaseMessage> loaded = session.messageStore.loadMessages(chat);
		// Two messages: the resave of t1 replaced its row, and the text (timestamp 1000) comes
		// before the picture (timestamp 2000).
		assertEquals(2, loaded.size());
		assertEquals("hello again", ((TextMessage) loaded.get(0)).text);
		assertEquals("guest1", loaded.get(0).userId);
		PictureMessage loadedPicture = (PictureMessage) loaded.get(1);
		assertEquals("http://127.0.0.1/p?id=1&v=2&sw=300&sh=300", loadedPicture.pictureThumb);
		assertEquals("http://127.0.0.1/p?id=1", loadedPicture.pictureSource);
		// The shipped settings reach the message through SessionManager.getSettings
		assertEquals(ChatUtils.storageDir + "pic/", loadedPicture.pictureLocal.substring(0, loadedPicture.pictureLocal.lastIndexOf('/') + 1));
	}
}
