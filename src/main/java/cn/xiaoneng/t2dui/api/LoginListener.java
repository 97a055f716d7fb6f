package cn.xiaoneng.t2dui.api;

/**
 * 登录结果回调
 *
 */
public interface LoginListener {

    /**
     * Called by MessageHandler from the connection thread, with the login or connect result.
     *
     * @param success         是否登录成功
     * @param failedReasonId  失败原因id, null on success
     * @param failedReason    失败原因文字 (util.ErrorMessages), "" on success
     */
    void onConnectResult(boolean success, String failedReasonId, String failedReason);
}
