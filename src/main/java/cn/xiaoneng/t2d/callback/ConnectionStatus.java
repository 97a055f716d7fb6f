package cn.xiaoneng.t2d.callback;

/**
 * 聊天基类的回掉接口
 */
public interface ConnectionStatus {
    /**
     * 检测登录是否成功
     */
    boolean isLoginValid();

    /**
     * 检测是否正在重连
     * @return true表示正在重连
     */
    boolean isReconnecting();

    /**
     * 检测是否支持指定的消息类型
     * @param messageType 消息类型
     */
    boolean isTypeSupported(int messageType);

    /**
     * 检测sessionId
     * @return true表示存在会话id
     */
    boolean isSessionActive();

    /**
     * 检验GuestId
     */
    boolean isGuestIdValid(String sitePartnerId);

    /**
     * 是否客服在线
     */
    boolean isSiteLoggedIn(int kefuName, String sessionId);

    /**
     * 心跳检测
     */
    boolean isConnected();

    /**
     * 断开服务器
     */
    void disconnect();
}
