/*
 * Carries one sync message as three strings with plain accessors; nothing here parses messageData
 * by its messageType or checks any field, so each reads null until set.
 */
package com.mibezo.oa.ggpdflib;

/**
 * 会议同步消息：messageType 决定 messageData 的含义
 */
public class MessageInfo {

    private String messageType;
    private String messageData;
    private String recordId;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageData() {
        return messageData;
    }

    public void setMessageData(String messageData) {
        this.messageData = messageData;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
