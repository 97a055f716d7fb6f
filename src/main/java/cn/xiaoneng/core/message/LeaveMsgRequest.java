package cn.xiaoneng.core.message;

/**
 * A visitor's left message with the contact details, and the session's key/value handed on with it.
 */
public class LeaveMsgRequest {
    public String name;
    public String phone;
    public String email;
    public String message;
    public String sessionKey;
    public String sessionValue;
}
