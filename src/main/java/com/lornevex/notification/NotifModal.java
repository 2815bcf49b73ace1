/*
 * Plain holder for one stored notification: id, send date, header, story text, a read flag and a
 * selection flag, each kept as set through its accessor. Both flags are ints and stay 0 until set.
 * The selection flag has only a setter.
 */
package com.lornevex.notification;

/**
 * One row of the NOTIFICATION table as NotificationActivity lists it.
 */
public class NotifModal {
    private long id;
    private String sendDate;
    private String header;
    private String story;
    /**
     * Read state as an int flag; its meaning per value is set by the code that fills it.
     */
    private int readFlag;
    private int selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public int getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
