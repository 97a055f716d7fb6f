/*
 * Pairs a label id with its reply text; the id has only a setter, so toString is the one place it
 * is read back.
 */
package cn.xiaoneng.model;

import java.io.Serializable;

public class LabelResponse implements Serializable{
	
	private static final long serialVersionUID = 6860907142876703601L;
	
	private String labelId = null;
	
	private String response = null;
	
	/**标签id*/
	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}
	
	/**回复*/
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "LabelID: " + labelId + "; response: " + response;
	}
}
