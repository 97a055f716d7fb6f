package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.ConsultCategory;

import java.util.ArrayList;

/**
 * 聊天相关事件监听
 */
public interface ChatListener {

    /**
     * 通知网络连接状态：0断开，1连接中，2已连接
     */
    void notifyNetworkConnectStatus(int connectStatus);


    /**
     * 通知消息接收
     * @param messageType   消息类型
     * @param messageBody      消息内容
     * @param siteId    站点ID
     */
    void notifyMessageReceived(int messageType, String messageBody, String siteId);

    /**
     * 通知转移对话指定用户列表
     * @param groupType  组类型：0客服组，1接待组
     * @param transferPlatforms  转接平台列表
     */
    void notifyTransferUserList(int groupType, ArrayList<ConsultCategory> transferPlatforms);

    /**
     * 通知指定的会话已结束
     * @param sessionId  会话Id
     */
    void notifySessionClosed(String sessionId);

    /**
     * 通知用户令牌和登录时间
     * @param userCode  用户令牌
     * @param loginTime  服务器上的登录时间，时间戳
     */
    void notifyUserCode(String userCode, long loginTime);

    /**
     * 通知用户信息已更新（客服本人或访客）
     * @param userId  用户Id
     * @param userInfo  用户信息的JSON
     */
    void notifyUserChanged(String userId, String userInfo);

    /**
     * 通知访客的对话
     * @param destId   访客Id
     * @param destInfo  访客信息
     * @param chatSessionId  会话Id
     * @param msg        消息XML
     */
    void notifyUserChat(String destId, String destInfo, String chatSessionId, String msg);

    /**
     * 通知会话转接到该客服
     * @param chatSessionId          会话Id
     * @param srcId     转出方Id
     * @param users      会话中的用户Id，逗号分隔
     * @param type    转接类型
     * @param reason    转接原因
     * @param param      转接参数
     */
    void notifyTransferSession(String chatSessionId, String srcId, String users, int type, String reason, String param);

    /**
     * 通知用户列表
     * @param userType  列表类型，如RECENTS
     * @param users  用户信息的JSON
     * @param updateType 更新类型
     * @param sendKey 列表的序号
     * @param totalUser       总人数
     */
    void notifyUserList(String userType, ArrayList<String> users, boolean updateType, int sendKey, int totalUser);

    /**
     * 通知恢复会话结果
     * @param success 恢复结果
     * @param status  客服状态
     * @param failedReasonId   失败原因ID
     */
    void notifyRegainResult(boolean success, int status, String failedReasonId);

    /**
     * 通知初始化连接服务器结果
     * @param connectResult 初始化连接结果
     * @param message 初始化连接失败结果
     */
    void notifyInitResult(boolean connectResult, String message);

    /**
     * 通知登录服务器结果
     */
    void notifyLoginResult(boolean success, String userInfo, String failedReasonId);

    /**
     * 通知错误码结果
     * @param errorCode  错误码
     */
    void notifyErrorCode(int errorCode);
}
