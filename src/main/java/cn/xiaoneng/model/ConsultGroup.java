package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of LabelResponse replies. responseCount has no initializer and is left out of
 * toString. The responses list is stored by reference.
 */
public class ConsultGroup implements Serializable{
	
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 41530636991987287L;
	
	private String groupId = null;
	
	private String groupName = null;
	
	private	String responseCount;
	
	private ArrayList<LabelResponse> responses = null;
	
	
	/**分组id*/
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**分组昵称*/
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**分组中的问题*/
	public ArrayList<LabelResponse> getResponses() {
		return responses;
	}

	public void setResponses(ArrayList<LabelResponse> responses) {
		this.responses = responses;
	}

	@Override
	public String toString() {
		return "GroupID: " + groupId + "; GroupName: " + groupName;
	}

	public String getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(String responseCount) {
		this.responseCount = responseCount;
	}
}
