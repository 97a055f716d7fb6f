package cn.xiaoneng.tchatui.api;

import cn.xiaoneng.tchatui.chat.ChatManager;

//用来获取 SDK 的 api 接口
public class SdkProvider {
    private static ChatSdkApi instance = null;

    /**
     * Creating ChatManager also sets ChatManager.getInstance(), which stays null until then.
     */
    public static ChatSdkApi getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }
}
