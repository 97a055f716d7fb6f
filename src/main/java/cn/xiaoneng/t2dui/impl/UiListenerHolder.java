/*
 * Holds one UiEventListener in a lazily created singleton. SdkFacadeImpl.setListener writes it,
 * and getListener returns the latest value, or null before any is set.
 */
package cn.xiaoneng.t2dui.impl;

import cn.xiaoneng.t2dui.api.UiEventListener;

/**
 * Ui事件回调
 *
 */
public class UiListenerHolder {
    private static UiListenerHolder instance = null;
    private UiEventListener listener = null;

    private UiListenerHolder() {

    }

    public static UiListenerHolder getInstance() {
        if (instance == null) {
            instance = new UiListenerHolder();
        }
        return instance;
    }

    public void setListener(UiEventListener listener) {
        this.listener = listener;
    }


    public UiEventListener getListener() {
        return listener;
    }
}
