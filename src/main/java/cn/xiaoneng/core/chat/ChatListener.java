package cn.xiaoneng.core.chat;

/**
 * A text message typed into the chat, with its font.
 */
public class ChatListener {
    public String text;
    public int fontSize;
    public String color;
    public boolean bold;
    public boolean italic;
    public boolean underline;
}
