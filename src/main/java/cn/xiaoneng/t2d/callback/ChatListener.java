package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.ConsultCategory;

import java.util.ArrayList;

/**
 * 聊天相关事件监听
 */
public interface ChatListener {

    /**
     * 通知未读消息数量
     */
    void notifyUnreadCount(int UnreadCount);


    /**
     * 通知消息接收
     * @param messageType   消息类型
     * @param messageBody      消息内容
     * @param messageID    消息返回的MessageID
     */
    void notifyMessageReceived(int messageType, String messageBody, String messageID);

    /**
     * 通知历史会话记录
     * @param totalCount  总历史会话记录数
     * @param historySessions  历史会话记录数组
     */
    void notifyHistoryLoaded(int totalCount, ArrayList<ConsultCategory> historySessions);

    /**
     * 通知指定的会话已结束
     * @param sessionId  会话Id
     */
    void notifySessionClosed(String sessionId);

    /**
     * 通知服务器时间
     * @param sessionId  会话Id
     * @param serverTime  服务器时间，时间戳
     */
    void notifyTimeSync(String sessionId, long serverTime);

    /**
     * 通知联系人已更新
     * @param isRefresh  是否需要刷新更新
     * @param sitePartnerId  显示伙伴的id
     */
    void notifyGuestUpdated(String isRefresh, String sitePartnerId);

    /**
     * 通知会话转接
     * @param sessionId   会话Id
     * @param toKefuName  被转接客服的名称
     * @param isAutoReplyMsg  是否自动回复ack
     * @param transMsg        转接信息
     */
    void notifyTransferred(String sessionId, String toKefuName, String isAutoReplyMsg, String transMsg);

    /**
     * 通知访客连接到该客服
     * @param sessionId          会话Id
     * @param fromKefuId     访客连接到的客服Id
     * @param toGuestId      访客Id
     * @param guestStatus    通知状态
     * @param transName    转接的客服名称
     * @param waitNum      等待人数
     */
    void notifyGuestConnected(String sessionId, String fromKefuId, String toGuestId, int guestStatus, String transName, String waitNum);

    /**
     * 通知排队情况更新
     * @param sessionId  会话Id
     * @param guestInfo  访客信息
     * @param isWaitting 是否在排队中
     * @param placeinline 排队位置
     * @param total       排队队伍的总人数
     */
    void notifyQueueUpdated(String sessionId, ArrayList<String> guestInfo, boolean isWaitting, int placeinline, int total);

    /**
     * 通知登录服务器结果
     * @param loginResult 登录结果
     * @param loginID  登录返回的ID
     * @param userID   登录账号
     */
    void notifyLoginResult(boolean loginResult, int loginID, String userID);

    /**
     * 通知初始化连接服务器结果
     * @param connectResult 初始化连接结果
     * @param message 初始化连接失败结果
     */
    void notifyInitResult(boolean connectResult, String message);

    /**
     * 通知推送服务器结果
     */
    void notifyPushResult(boolean pushResult, String token, String serverAddress);

    /**
     * 通知错误码结果
     * @param errorCode  错误码
     */
    void notifyErrorCode(int errorCode);
}
