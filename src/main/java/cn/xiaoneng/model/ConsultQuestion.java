package cn.xiaoneng.model;

import java.io.Serializable;

/**
 * One question with its answer, hint and remark. Strings default to null and sortIndex to 0.
 * Several fields have setters but no getters in this class.
 */
public class ConsultQuestion implements Serializable {
	
	private static final long serialVersionUID = -3092373202504323012L;
	
	private int sortIndex = 0;
	
	private String title = null;
	
	private String code = null;
	
	private String answer = null;
	
	private String question = null;
	
	private String tip = null;
	
	private String hint = null;
	
	private String remark = null;
	
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
