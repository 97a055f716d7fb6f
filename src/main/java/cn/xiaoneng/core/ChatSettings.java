package cn.xiaoneng.core;

import java.util.List;

import cn.xiaoneng.core.chat.FunctionItem;

/**
 * How one chat session looks and behaves: layout, default icon, the keyword that opens a link,
 * the function grid and a key/value handed on with left messages.
 */
public class ChatSettings {
    public LayoutOptions layout;
    public String defaultIcon;
    public String defaultIconLocal;
    public String keyword;
    public String configKey;
    public String configValue;
    public List<FunctionItem> functionItems;
}
