package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named category of ConsultInfo entries. All fields start null, and the infos list is kept by
 * reference.
 */
public class ConsultCategory implements Serializable {
	
	private static final long serialVersionUID = -3704119455629589217L;
	
	private ArrayList<ConsultInfo> infos = null;
	
	private String name = null;
	
	private String summary= null;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public ArrayList<ConsultInfo> getInfos() {
		return infos;
	}

	public void setInfos(ArrayList<ConsultInfo> infos) {
		this.infos = infos;
	}
}
