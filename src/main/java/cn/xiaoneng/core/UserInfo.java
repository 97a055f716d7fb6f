package cn.xiaoneng.core;

/**
 * A user in a chat session, as the chat server names it.
 */
public class UserInfo {
    public String uid;
    public String uname;
    public String userAvatar;
    public String userAvatarLocal;
}
