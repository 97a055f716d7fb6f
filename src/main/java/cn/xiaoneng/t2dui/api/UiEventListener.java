package cn.xiaoneng.t2dui.api;

/**
 * UI事件回调接口
 *
 */
public interface UiEventListener {

    /**
     * 未读消息数变化回调 (the launcher's badge and the consultation tab's)
     *
     * @param count 未读消息数
     */
    void onUnreadCountChanged(int count);

    /**
     * 留言数变化回调
     *
     * @param type  留言类型: 0 all, 1 pending, 2 processed
     * @param count 留言数
     */
    void onLeaveMsgCountChanged(int type, int count);

    /**
     * 访客会话通知的回调
     *
     * @param chatOpened true when the agent opens the visitor's chat from the list, false when his
     *                   chat or message comes
     * @param userId     访客id
     * @param userName   访客名 (for an incoming chat, his phone)
     */
    void onUiNotice(boolean chatOpened, String userId, String userName);


    /**
     * 强制下线回调
     *
     * @param type 0 when the agent is forced out, 1 when he has confirmed the notice
     * @return true when the listener has taken over and the screen stays open
     */
    boolean onForceQuit(int type);
}
