package cn.xiaoneng.event;

/**
 * An event the chat server sends into a session, by name with its data.
 */
public class ServerEvent {
    public String name;
    public String data;
}
