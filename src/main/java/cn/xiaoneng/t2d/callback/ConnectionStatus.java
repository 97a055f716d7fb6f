package cn.xiaoneng.t2d.callback;

/**
 * T2DConnectionManager对连接的请求
 */
public interface ConnectionStatus {
    /**
     * 请求注销
     */
    boolean logout();

    /**
     * 关闭网络连接，不注销
     */
    boolean endConnection();

    /**
     * 请求转移对话指定用户列表
     * @param groupType 组类型
     */
    boolean requestTransferUserList(int groupType);

    /**
     * 请求恢复会话数据
     */
    boolean regain();

    /**
     * 请求更新用户信息
     */
    boolean updateUserInfo(String userInfoJson);

    /**
     * 请求用户管理
     */
    boolean manageUser(int action, String guestId);

    /**
     * 请求登录
     */
    boolean login();

    /**
     * 断开服务器
     */
    void disconnect();
}
