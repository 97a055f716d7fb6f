package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One reception group of the transfer list holding its agents (ConsultQuestion). Every string is
 * null and userNum is 0 until set. The userList is stored by reference, not copied.
 */
public class ConsultInfo implements Serializable {
	
	private static final long serialVersionUID = 3805774188477927989L;
	
	private ArrayList<ConsultQuestion> userList = null;
	
	private String groupId = null;
	
	private String groupName = null;
	
	private String groupTotalRate = null;
	
	private String groupLoad = null;
	
	private int userNum = 0;
	
	public ArrayList<ConsultQuestion> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<ConsultQuestion> userList) {
		this.userList = userList;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupTotalRate() {
		return groupTotalRate;
	}

	public void setGroupTotalRate(String groupTotalRate) {
		this.groupTotalRate = groupTotalRate;
	}

	public String getGroupLoad() {
		return groupLoad;
	}

	public void setGroupLoad(String groupLoad) {
		this.groupLoad = groupLoad;
	}
	
	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}
}
