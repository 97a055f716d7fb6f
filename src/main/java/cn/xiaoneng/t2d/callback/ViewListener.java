package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.util.ConfigData;

import java.util.ArrayList;

/**
 * Callbacks that push chat state to the view. Positions come as int for adding, removing and tab
 * selection, but as String for contact and session updates, so callers must pass each position in
 * the form its method expects.
 */
public interface ViewListener {

	/**
	 * 控制按钮显示
	 */
	 void onToggled(boolean toggle,String siteId);

	/**
	 * 发送按钮是否可点击
	 */
	 void onFlagChanged(boolean flag,int way,String siteId);

	/**
	 * 批量更新联系人列表
	 */
	 void onContactUpdated(String position,UserProfile userProfile);
	/**
	 * 刷新联系人列表
	 */
	 void onListRefreshed(int total, ArrayList<ConsultCategory> categories);

	/**
	 * 更新指定位置
	 */
	 void onSessionUpdated(String position,CustomerUser customerUser);

	/**
	 * 通知添加指定位置
	 */
	 void onItemAdded(int position);

	/**
	 * 通知移除指定位置
	 */
	 void onItemRemoved(int position);


	/**
	 * 通知转接状态
	 */
	 void onStateChanged(boolean istransfer,int position,CustomerUser customerUser,String toKefuName);

	/**
	 * 视图不可见时
	 */
	 void onViewHidden();

	/**
	 * 视图准备好
	 */
	 void onViewReady();

	/**
	 * 控制加载信息是否显示
	 */
	 void onInfoChanged(String siteId,String show,String alert,String mes);

	/**
	 * 选择
	 */
	 void onTabSelected(int position);

	/**
	 * 更新客服端时间
	 */
	 void onTimeUpdated(String localTime,long networkTime);

	/**
	 * 更新数据库
	 */
	 void onDataLoaded(String guestId,String path ,ConfigData configData);

	/**
	 * 销毁View
	 */
	 void onViewDestroyed();
}
