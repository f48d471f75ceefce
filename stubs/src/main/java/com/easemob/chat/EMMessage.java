// Stand-in for the chat service SDK: a received text message (sender, receiver or group, time, text).
package com.easemob.chat;

public class EMMessage {

    public enum ChatType {
        /** one-to-one: the conversation is the sender's */
        Chat,
        /** group: the conversation is the group's (the message's "to") */
        GroupChat,
    }

    private final ChatType chatType;
    private final String from;
    private final String to;
    private final String text;
    private final long msgTime;

    /**
     * A message from user `from` to `to` (the user, or the group id for GroupChat), stamped with
     * the current time.
     */
    public EMMessage(ChatType chatType, String from, String to, String text) {
        this.chatType = chatType;
        this.from = from;
        this.to = to;
        this.text = text;
        this.msgTime = System.currentTimeMillis();
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /** The id of the conversation this message belongs to: the group for GroupChat, else the sender. */
    String conversationId() {
        return chatType == ChatType.GroupChat ? to : from;
    }
}
