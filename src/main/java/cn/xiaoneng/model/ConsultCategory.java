package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One site of the transfer list with its reception groups (ConsultInfo). All fields start null,
 * and the groups list is kept by reference.
 */
public class ConsultCategory implements Serializable {
	
	private static final long serialVersionUID = -3704119455629589217L;
	
	private ArrayList<ConsultInfo> groups = null;
	
	private String siteId = null;
	
	private String siteName= null;
	
	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public ArrayList<ConsultInfo> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<ConsultInfo> groups) {
		this.groups = groups;
	}
}
