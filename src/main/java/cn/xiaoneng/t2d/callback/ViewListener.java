package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.util.ConfigData;

import java.util.ArrayList;

/**
 * Callbacks that hand the agent connection's events from T2DConnectionManager to the view.
 */
public interface ViewListener {

	/**
	 * 连接服务器结果
	 */
	 void onConnectResult(boolean success,String failedReasonId);

	/**
	 * 恢复会话结果
	 */
	 void onRegainResult(boolean success,int status,String failedReasonId);

	/**
	 * 访客信息已更新
	 */
	 void onGuestInfoChanged(String userId,UserProfile userProfile);
	/**
	 * 转移对话指定用户列表
	 */
	 void onTransferUserList(int groupType, ArrayList<ConsultCategory> categories);

	/**
	 * 客服本人的信息已更新
	 */
	 void onMyInfoChanged(String userId,CustomerUser customerUser);

	/**
	 * 通知错误码
	 */
	 void onErrorCode(int errorCode);

	/**
	 * 通知未处理留言数
	 */
	 void onUntreatedMsgNumChanged(int num);


	/**
	 * 通知登录结果
	 */
	 void onLoginResult(boolean success,int status,CustomerUser customerUser,String failedReasonId);

	/**
	 * 视图不可见时
	 */
	 void onViewHidden();

	/**
	 * 最近访客列表已更新
	 */
	 void onRecentUserListComplete();

	/**
	 * 访客的对话
	 */
	 void onUserChat(String destId,String destInfo,String chatSessionId,String msg);

	/**
	 * 网络连接状态
	 */
	 void onNetworkConnectStatus(int connectStatus);

	/**
	 * 用户令牌和登录时间
	 */
	 void onUserCode(String userCode,long loginTime);

	/**
	 * 会话转接
	 */
	 void onTransferSession(String guestId,String chatSessionId ,ConfigData transferData);

	/**
	 * 销毁View
	 */
	 void onViewDestroyed();
}
