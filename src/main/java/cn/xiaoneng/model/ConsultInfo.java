package cn.xiaoneng.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One consult entry holding its question list plus display texts. Every string is null and
 * sortIndex is 0 until set. The items list is stored by reference, not copied.
 */
public class ConsultInfo implements Serializable {
	
	private static final long serialVersionUID = 3805774188477927989L;
	
	private ArrayList<ConsultQuestion> items = null;
	
	private String title = null;
	
	private String summary = null;
	
	private String note = null;
	
	private String detail = null;
	
	private int sortIndex = 0;
	
	public ArrayList<ConsultQuestion> getItems() {
		return items;
	}

	public void setItems(ArrayList<ConsultQuestion> items) {
		this.items = items;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
}
