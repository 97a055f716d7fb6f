package cn.xiaoneng.tchatui.chat;

import cn.xiaoneng.core.StatusListener;

/**
 * Adds no members. ChatSession implements it to receive core SDK status callbacks.
 */
public interface ChatCallback extends StatusListener {
}
