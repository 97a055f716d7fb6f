/*
 * Unit tests of LeaveMsgParser.parse, which reads the server's list of left messages into three
 * lists passed by the caller. A successful reply fills the all list and splits each message by
 * isread into pending and processed, and the all list is returned. A failed result or text that is
 * not JSON returns null and adds nothing.
 */
package cn.xiaoneng.leavemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.leavemsg.data.LeaveMsgParser;

@RunWith(RobolectricTestRunner.class)
public class LeaveMsgParserTest
{

	/**
	 * One message in JSON form with the given id, read flag and deal flag. The message text is
	 * HTML-escaped twice, and the username is "v" plus the id.
	 */
	static String item(String id, String isread, String deal)
	{
		return "{\"msgid\":\"" + id + "\",\"phone\":\"13800000000\",\"message\":\"&lt;b&gt;hi&amp;lt;\",\"username\":\"v" + id
				+ "\",\"time\":\"1700000000\",\"email\":\"v@example.com\",\"isread\":\"" + isread + "\",\"deal\":\"" + deal
				+ "\",\"pageurl\":\"http://127.0.0.1/p\",\"kfid\":\"kf_1000_ISME9754_T2D_alice\",\"handletime\":\"\"}";
	}

	@Test
	public void pendingAndProcessedSplitByIsRead()
	{
		List<LeaveMsg> all = new ArrayList<LeaveMsg>();
		List<LeaveMsg> pending = new ArrayList<LeaveMsg>();
		List<LeaveMsg> processed = new ArrayList<LeaveMsg>();
		// m1 is unread; m2 and m3 are read. m3's deal is "0", which shows that only isread decides
		// the split.
		String reply = "{\"result\":1,\"return\":[" + item("m1", "0", "0") + "," + item("m2", "1", "1") + "," + item("m3", "1", "0") + "]}";

		// all is compared after parse has filled it, so this checks that the returned list has the
		// same contents.
		assertEquals(all, LeaveMsgParser.parse(reply, all, pending, processed));
		assertEquals(3, all.size());
		assertEquals(1, pending.size());
		assertEquals("m1", pending.get(0).getMsgId());
		assertEquals(2, processed.size());
		// Processed keeps the order of the reply: m2 first, then m3.
		assertEquals("m3", processed.get(1).getMsgId());
		LeaveMsg msg = pending.get(0);
		// One level of escaping is removed: "&lt;b&gt;hi&amp;lt;" becomes "<b>hi&lt;".
		assertEquals("<b>hi&lt;", msg.getContent());
		assertEquals("vm1", msg.getCustomerName());
		assertEquals("1700000000", msg.getCreateTime());
		assertEquals("13800000000", msg.getCustomerPhone());
		assertEquals("kf_1000_ISME9754_T2D_alice", msg.getTargetKf());
	}

	@Test
	public void failedReplyAddsNothing()
	{
		List<LeaveMsg> all = new ArrayList<LeaveMsg>();
		List<LeaveMsg> pending = new ArrayList<LeaveMsg>();
		// Null for processed is enough here, because a failed reply never reaches the split.
		assertNull(LeaveMsgParser.parse("{\"result\":0,\"return\":[" + item("m1", "0", "0") + "]}", all, pending, null));
		assertNull(LeaveMsgParser.parse("not json", all, pending, null));
		assertTrue(all.isEmpty() && pending.isEmpty());
	}
}
