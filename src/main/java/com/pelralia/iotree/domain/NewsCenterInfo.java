/*
 * Plain data holder for one message-center row, with a getter and setter per field. Nothing is
 * checked: any id, a negative count, a null name or a zero time is stored as given.
 */
package com.pelralia.iotree.domain;

/**
 * One row of the message centre: a message category (id 1 share, 2 ad, 3 system), its unread
 * count and its newest message with that message's time in epoch ms (0 = none).
 */
public class NewsCenterInfo {
    private int id;
    /**
     * Display text for the category; it is not derived from id here.
     */
    private String name;
    /**
     * Stored as set; nothing here keeps it from going negative or ties it to lastMessage.
     */
    private int notReadNumber;
    private String lastMessage;
    private long time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNotReadNumber() {
        return notReadNumber;
    }

    public void setNotReadNumber(int notReadNumber) {
        this.notReadNumber = notReadNumber;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
