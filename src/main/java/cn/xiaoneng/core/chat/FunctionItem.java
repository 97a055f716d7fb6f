package cn.xiaoneng.core.chat;

/**
 * One entry of the chat's function grid; activityClass is the screen it opens, or null when the
 * app handles it.
 */
public class FunctionItem {
    public int id;
    public String name;
    public Class<?> activityClass;
    public int iconResId;
}
