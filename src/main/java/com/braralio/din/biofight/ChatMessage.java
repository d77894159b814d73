package com.braralio.din.biofight;

/**
 * One chat bubble. isMine is true for a received message (drawn on the left); isRead is the state
 * of a sent one: 0 not sent, 1 delivered, 2 read.
 */
public class ChatMessage {
    private String content;
    private boolean isMine;
    private byte isRead;
    private String time;
    private boolean allChat;

    public ChatMessage(String content, boolean isMine, byte isRead, String time, boolean allChat) {
        this.content = content;
        this.isMine = isMine;
        this.isRead = isRead;
        this.time = time;
        this.allChat = allChat;
    }

    public String getContent() {
        return content;
    }

    public boolean isMine() {
        return isMine;
    }

    public byte isRead() {
        return isRead;
    }

    public String getTime() {
        return time;
    }

    public boolean getAllChat() {
        return allChat;
    }
}
