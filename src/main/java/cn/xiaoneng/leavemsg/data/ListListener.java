/*
 * Callback contract for receiving a loaded leave-message list together with its category code.
 */
package cn.xiaoneng.leavemsg.data;

import java.util.List;

import cn.xiaoneng.leavemsg.LeaveMsg;

public interface ListListener {

	public void onListLoaded(int type, List<LeaveMsg> list); //type: 1表示全部，2表示未处理，3表示已处理
}
