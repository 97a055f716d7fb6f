package cn.xiaoneng.model;

import java.io.Serializable;

/**
 * One agent of a reception group in the transfer list. Strings default to null and status to 0.
 * Several fields have setters but no getters in this class.
 */
public class ConsultQuestion implements Serializable {
	
	private static final long serialVersionUID = -3092373202504323012L;
	
	private int status = 0;
	
	private String nickname = null;
	
	private String externalName = null;
	
	private String userName = null;
	
	private String userId = null;
	
	private String userIcon = null;
	
	private String userLoad = null;
	
	private String userTotalRate = null;
	
	public void setStatus(int status) {
		this.status = status;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUserLoad() {
		return userLoad;
	}

	public void setUserLoad(String userLoad) {
		this.userLoad = userLoad;
	}

	public String getUserTotalRate() {
		return userTotalRate;
	}

	public void setUserTotalRate(String userTotalRate) {
		this.userTotalRate = userTotalRate;
	}
}
