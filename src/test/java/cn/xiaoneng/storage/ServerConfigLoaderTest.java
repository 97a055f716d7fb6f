/*
 * Checks that ServerConfigLoader.loadConfig returns the shipped settings, with xn_pic_dir under
 * ChatUtils.storageDir. It also checks that a value put afterwards in the xnsdkconfig preferences
 * store is what the next load returns for that key.
 */
package cn.xiaoneng.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigLoaderTest
{

	@Test
	public void shippedSettingsFillTheStoreOnce()
	{
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> settings = ServerConfigLoader.loadConfig(context);
		assertTrue(settings.get("xn_flashserver_url_online").startsWith("http://127.0.0.1"));
		assertEquals("xnsdk", settings.get("xn_spname"));
		// The same directory MessageStoreTest expects as the folder of a picture message's local
		// path.
		assertEquals(ChatUtils.storageDir + "pic/", settings.get("xn_pic_dir"));

		// A stored value is not overwritten by the shipped one
		new PrefsStore(context, "xnsdkconfig").put("xn_pic_dir", "/data/pics/");
		assertEquals("/data/pics/", ServerConfigLoader.loadConfig(context).get("xn_pic_dir"));
	}
}
