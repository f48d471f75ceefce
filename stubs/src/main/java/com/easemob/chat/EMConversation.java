// Stand-in for the chat service SDK: one conversation (with a user or a group) held in memory: its messages and unread count.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /** The newest message, or null when the conversation has none. */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** A received message: kept and counted as unread. */
    synchronized void addReceived(EMMessage message) {
        messages.add(message);
        unreadMsgCount++;
    }
}
