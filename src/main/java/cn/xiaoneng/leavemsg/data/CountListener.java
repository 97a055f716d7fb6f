/*
 * Callback contract for reporting how many leave messages fall into each category.
 */
package cn.xiaoneng.leavemsg.data;

public interface CountListener {

	public void onCount(int type, int count); //type: 0表示全部，1表示未处理，2表示已处理
}
