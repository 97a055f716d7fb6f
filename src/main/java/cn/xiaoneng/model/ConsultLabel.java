/*
 * Holds one label: an id, its consult text and a level that stays -1 until setLevel is called.
 */
package cn.xiaoneng.model;

import java.io.Serializable;

public class ConsultLabel implements Serializable {
	
	private static final long serialVersionUID = -2513441978697663556L;
	
	private String labelId = null;
	
	private String consult = null;
	
	/**
	 * -1 marks a level that was never set; it has no getter, so only toString reads it.
	 */
	private int level = -1;
	
	public ConsultLabel() { }
	
	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getConsult() {
		return consult;
	}

	public void setConsult(String consult) {
		this.consult = consult;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return "LabelID: " + labelId + "; consult: " + consult + "; level: " + level;
	}
}
