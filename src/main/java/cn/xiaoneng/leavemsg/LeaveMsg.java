package cn.xiaoneng.leavemsg;

import java.io.Serializable;

/**
 * One left message from the manage server, handed to the detail screens as an Intent extra.
 * Getter pairs that two screens call under different names read one field; of the parsed values
 * only those some screen or request reads are kept.
 */
public class LeaveMsg implements Serializable {

	private String msgId;
	private String phone;
	private String content;
	private String customerName;
	private String email;
	private String deal;
	private String webUrl;
	private String kfUid;
	private String createTime;
	/** The agent's reply, sent by the handle request and given back with the list. */
	private String dealContent;

	public LeaveMsg(String msgId, String phone, String content, String customerName, String email, String isRead,
			String deal, String country, String province, String city, String webUrl, String kfUid, String userId,
			String handleTime) {
		this.msgId = msgId;
		this.phone = phone;
		this.content = content;
		this.customerName = customerName;
		this.email = email;
		this.deal = deal;
		this.webUrl = webUrl;
		this.kfUid = kfUid;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getPhone() {
		return phone;
	}

	public String getCustomerPhone() {
		return phone;
	}

	public String getContent() {
		return content;
	}

	public String getDetailContent() {
		return dealContent;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getEmail() {
		return email;
	}

	public String getCustomerMail() {
		return email;
	}

	public String getDeal() {
		return deal;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getWebpageUrl() {
		return webUrl;
	}

	public String getKfUid() {
		return kfUid;
	}

	public String getTargetKf() {
		return kfUid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setTime(String createTime) {
		this.createTime = createTime;
	}

	public String getMessage() {
		return dealContent;
	}

	public void setDealContent(String dealContent) {
		this.dealContent = dealContent;
	}
}
