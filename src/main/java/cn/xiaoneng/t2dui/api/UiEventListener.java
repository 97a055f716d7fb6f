package cn.xiaoneng.t2dui.api;

/**
 * UI事件回调接口
 *
 */
public interface UiEventListener {

    /**
     * ui状态变化回调接口
     *
     * @param type 状态类型
     */
    void onUiStateChanged(int type);

    /**
     * ui尺寸变化回调
     *
     * @param width  宽度
     * @param height 高度
     */
    void onUiSizeChanged(int width, int height);

    /**
     * ui发送信息通知的回调
     *
     * @param connected  连接状态
     * @param connTips   提示文字
     * @param curMessage 当前消息
     */
    void onUiNotice(boolean connected, String connTips, String curMessage);


    /**
     * ui消息拦截后回调
     *
     * @param trigger 触发类型
     */
    boolean isUiAllowed(int trigger);
}
