/*
 * A node in a tree of label groups: each group has an id, a name and a level, plus child groups of
 * the same type and its own ConsultLabel list. Both lists are kept by reference and stay null
 * until set.
 */
package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ConsultTypeGroup implements Serializable{
	
	
	private static final long serialVersionUID = -790064815723897881L;
	
	private String groupId = null;
	
	private String groupName = null;
	
	/**
	 * Stays -1 until setLevel is called; only toString reads it back.
	 */
	private int level = -1;
	
	private ArrayList<ConsultTypeGroup> subGroups = null;
	
	private ArrayList<ConsultLabel> labels = null;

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
	/**分组等级*/
	public void setLevel(int level) {
		this.level = level;
	}
	/**子分组*/
	public ArrayList<ConsultTypeGroup> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(ArrayList<ConsultTypeGroup> subGroups) {
		this.subGroups = subGroups;
	}
	/**标签*/
	public ArrayList<ConsultLabel> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<ConsultLabel> labels) {
		this.labels = labels;
	}
	
	@Override
	public String toString() {
		
		// Prints id, name and level but not the subgroups or labels, so printing one node does not
		// walk the tree.
		return "<< ConsultTypeGroup groupID: " + groupId + "; groupName: " + groupName + "; level: "
				+ level + " >>; ";
	}
}
