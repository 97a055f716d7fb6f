package cn.xiaoneng.t2dui.api;

import android.app.Application;

/**
 * SDK与外界交互的接口
 *
 */
public interface SdkFacade {
    /**
     * 设置是否输出日志
     *
     * @param enabled 是否输出日志
     */
    void setLogEnabled(boolean enabled);

    /**
     * @param application 传递application，用于初始化SDK
     */
    void init(Application application);

    public void setListener(UiEventListener listener);

    /**
     * @param siteId        站点id
     * @param pureUserId    用户id
     * @param password      用户密码
     * @param loginListener 登录回调
     */
    void login(String siteId, String pureUserId, String password,
               LoginListener loginListener);

}
